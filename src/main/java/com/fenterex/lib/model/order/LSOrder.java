/*
 * Carries the data for one order as a mutable bean: user, item, price, server and role values plus
 * a signature string, each exposed through a plain getter and setter. Nothing here checks,
 * defaults or derives a value. String fields stay null and numeric fields stay zero until set, so
 * the caller must fill whatever a consumer of the order reads. The class also inherits whatever
 * its parent type supplies.
 */
package com.fenterex.lib.model.order;

import com.fenterex.DeviceInfo;

import java.io.Serializable;

/**
 * Implements Serializable, so an instance can be written and read back whole, provided the
 * inherited state is serializable as well.
 */
public class LSOrder extends DeviceInfo implements Serializable {

    private String uid;// 用户id

    private String dext;// 额外参数

    /**
     * Held as a float, so amounts such as 0.1 are not stored exactly, and no rounding is done
     * here.
     */
    private float dmoney;// 金额

    /**
     * Still stored and returned by its accessors, but nothing in this class sets or reads it on
     * its own.
     */
    @Deprecated
    private String dunit; //购买数量

    private String dpid;// 道具id

    private String dpname;// 道具名称

    private String doid;// 订单号

    private String dosn; // cp订单号

    private String dpdesc; // 道具描述

    private String dsid; // 服务器id

    private String dsname; // 服务器name

    /**
     * An int whose default is 0 when it is never set.
     */
    private int dradio; // 兑换比例

    private String drid; // 角色id

    private String drname;// 角色name

    private int drLevel; // 角色等级

    private String gamesign;//游戏签名

    /**
     * Each getter returns the stored field as is, which is null or zero if the matching setter was
     * never called.
     */
    public String getDext() {
        return dext;
    }

    public float getDmoney() {
        return dmoney;
    }

    public String getDoid() {
        return doid;
    }

    public String getDosn() {
        return dosn;
    }

    public String getDpdesc() {
        return dpdesc;
    }

    public String getDpid() {
        return dpid;
    }

    public String getDpname() {
        return dpname;
    }

    public int getDrLevel() {
        return drLevel;
    }

    public int getDradio() {
        return dradio;
    }

    public String getDrid() {
        return drid;
    }

    public String getDrname() {
        return drname;
    }

    public String getDsid() {
        return dsid;
    }

    public String getDsname() {
        return dsname;
    }

    @Deprecated
    public String getDunit() {
        return dunit;
    }

    public String getGamesign() {
        return gamesign;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Setters assign without validation, so a null or empty value is stored as given.
     */
    public void setDext(String dext) {
        this.dext = dext;
    }

    public void setDmoney(float dmoney) {
        this.dmoney = dmoney;
    }

    public void setDoid(String doid) {
        this.doid = doid;
    }

    public void setDosn(String dosn) {
        this.dosn = dosn;
    }

    public void setDpdesc(String dpdesc) {
        this.dpdesc = dpdesc;
    }

    public void setDpid(String dpid) {
        this.dpid = dpid;
    }

    public void setDpname(String dpname) {
        this.dpname = dpname;
    }

    public void setDrLevel(int drLevel) {
        this.drLevel = drLevel;
    }

    public void setDradio(int dradio) {
        this.dradio = dradio;
    }

    public void setDrid(String drid) {
        this.drid = drid;
    }

    public void setDrname(String drname) {
        this.drname = drname;
    }

    public void setDsid(String dsid) {
        this.dsid = dsid;
    }

    public void setDsname(String dsname) {
        this.dsname = dsname;
    }

    @Deprecated
    public void setDunit(String dunit) {
        this.dunit = dunit;
    }

    public void setGamesign(String gamesign) {
        this.gamesign = gamesign;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

}
