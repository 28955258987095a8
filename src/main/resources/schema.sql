create table if not exists t_eb_bizruleset (fid bigint primary key, fnumber varchar, fname varchar, fmodel bigint,
  fbizctrlrange bigint, fgroupid bigint, fruletype varchar, fstatus boolean, fskipself boolean, fmaindimension bigint,
  fleftmembers varchar, frightmembers varchar, foffsetmap varchar, fsuccessors varchar, foffsetsuccessors varchar);
create table if not exists t_eb_ruleparamconfig (fmodelid bigint, fcyclicswitch boolean);
create table if not exists t_eb_ctrlparam (fmodel bigint, ftype varchar, fparams varchar);
create table if not exists t_eb_rule_graph_change_log (fmodel bigint, fbizctrlrange bigint, fcreator bigint,
  fcreatetime timestamp, ftraceid varchar, fgraph varchar);
create table if not exists t_eb_businessmodel (fid bigint primary key, fmodel bigint);
create table if not exists t_eb_dimension (fid bigint primary key, fmodel bigint, fnumber varchar);
create table if not exists t_eb_member (fmodel bigint, fdimension bigint, fnumber varchar, fseq int);
create table if not exists t_eb_template (fid bigint primary key, fbizctrlrange bigint, fscope varchar, frules varchar);
