/*
 * Holds one game event report. Callers fill a nested Build through chained setters, each storing
 * one value and returning the same builder. build() then hands the builder to the private
 * constructor, which copies all eleven fields. Nothing is checked: a field never set stays null,
 * or 0 for eid. Only eid, drname and drlevel have getters here.
 */
package com.fenterex.lib.model;

import org.json.JSONObject;

/**
 * 游戏事件上报数据
 */
public class LSEventData {

    private int eid;// 事件id

    private String dsid;// 区服id

    private String dsname;// 区服名称

    private String drid;// 角色id

    private String drname;// 角色名称

    private String drlevel;// 角色等级

    private String drbalance;// 角色余额

    private String drvip;// 角色vip等级

    private String dcountry;// 国家

    private String dparty;// 帮派

    private JSONObject dext;// 额外参数

    /**
     * Reachable only through Build.build(). The strings are copied by reference, and so is dext,
     * so changing that JSONObject after build() also changes it in this event.
     */
    private LSEventData(Build build) {
        this.eid = build.eid;
        this.dsid = build.dsid;
        this.dsname = build.dsname;
        this.drid = build.drid;
        this.drname = build.drname;
        this.drlevel = build.drlevel;
        this.drbalance = build.drbalance;
        this.drvip = build.drvip;
        this.dcountry = build.dcountry;
        this.dparty = build.dparty;
        this.dext = build.dext;
    }

    public int getEid() {
        return eid;
    }

    public String getDrname() {
        return drname;
    }

    public String getDrlevel() {
        return drlevel;
    }

    /**
     * Fields change only through new setter calls, so one Build can make several events, each with
     * the values set so far.
     */
    public static class Build {
        private int eid;
        private String dsid;
        private String dsname;
        private String drid;
        private String drname;
        private String drlevel;
        private String drbalance;
        private String drvip;
        private String dcountry;
        private String dparty;
        private JSONObject dext;

        public Build setEid(int eid) {
            this.eid = eid;
            return this;
        }

        public Build setDsid(String dsid) {
            this.dsid = dsid;
            return this;
        }

        public Build setDsname(String dsname) {
            this.dsname = dsname;
            return this;
        }

        public Build setDrid(String drid) {
            this.drid = drid;
            return this;
        }

        public Build setDrname(String drname) {
            this.drname = drname;
            return this;
        }

        public Build setDrlevel(String drlevel) {
            this.drlevel = drlevel;
            return this;
        }

        public Build setDrbalance(String drbalance) {
            this.drbalance = drbalance;
            return this;
        }

        public Build setDrvip(String drvip) {
            this.drvip = drvip;
            return this;
        }

        public Build setDcountry(String dcountry) {
            this.dcountry = dcountry;
            return this;
        }

        public Build setDparty(String dparty) {
            this.dparty = dparty;
            return this;
        }

        public Build setDext(JSONObject dext) {
            this.dext = dext;
            return this;
        }

        /**
         * Each call returns a new LSEventData; for example setEid(31).setDrname(...).build() gives
         * an event whose drlevel and dext are null.
         */
        public LSEventData build() {
            return new LSEventData(this);
        }
    }
}
