package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

public class BgBaseConstant {

    /** The route of the budget database. */
    public static final DBRoute epm = new DBRoute();
}
