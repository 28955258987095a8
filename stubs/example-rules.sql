-- Example data for RuleGraphExample: one model (1) with one business model (10) and one template.
insert into t_eb_businessmodel (fid, fmodel) values (10, 1);
insert into t_eb_dimension (fid, fmodel, fnumber) values (1001, 1, 'Account'), (1002, 1, 'Entity'), (1003, 1, 'BudgetPeriod');
insert into t_eb_member (fmodel, fdimension, fnumber, fseq) values (1, 1003, 'M1', 1), (1, 1003, 'M2', 2), (1, 1003, 'M3', 3);
insert into t_eb_bizruleset (fid, fnumber, fname, fmodel, fbizctrlrange, fgroupid, fruletype, fstatus, fskipself,
  fmaindimension, fleftmembers, frightmembers, foffsetmap) values
  (101, 'R1', 'Revenue', 1, 10, 1, '0', true, false, 1002,
   '{"Account":["Revenue"],"Entity":["E1"],"BudgetPeriod":["M1","M2","M3"]}', '{"r1":{"Account":["Volume"]},"r2":{"Account":["Price"]}}', null),
  (102, 'R2', 'Cost', 1, 10, 1, '0', true, false, 1002,
   '{"Account":["Cost"],"Entity":["E1"],"BudgetPeriod":["M1","M2","M3"]}', '{"r1":{"Account":["Revenue"]}}', null),
  (103, 'R3', 'Profit', 1, 10, 2, '0', true, false, 1002,
   '{"Account":["Profit"],"Entity":["E1"],"BudgetPeriod":["M1","M2","M3"]}', '{"r1":{"Account":["Revenue"]},"r2":{"Account":["Cost"]}}', null),
  (104, 'R4', 'Opening', 1, 10, 2, '0', true, false, 1002,
   '{"Account":["Opening"],"Entity":["E1"],"BudgetPeriod":["M2","M3"]}', '{"r1":{"Account":["Profit"]}}', '{"r1":-1}'),
  (105, 'R5', 'Draft', 1, 10, 2, '0', false, false, 1002,
   '{"Account":["Revenue"],"Entity":["E1"]}', '{"r1":{"Account":["Opening"]}}', null);
insert into t_eb_template (fid, fbizctrlrange, fscope) values (20, 10, '{"Account":["Profit","Opening"]}');
