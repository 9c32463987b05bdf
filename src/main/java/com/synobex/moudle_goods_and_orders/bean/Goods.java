/*
 * Serializable record of one goods item: its id and category id, display texts, prices and sales
 * figures, plus per-user flags for purchase and collection. It holds plain data, and each setter
 * stores its value unchanged. GoodsController reads the id, title, price, price type and collect
 * flag from it to build requests.
 */
package com.synobex.moudle_goods_and_orders.bean;

import java.io.Serializable;

/**
 * Being Serializable lets an instance travel as one object wherever Java serialization is used.
 * Every field is a primitive, a String or a Double, so the whole object serializes.
 */
public class Goods implements Serializable{
    private int id;
    private int cid ;
    /**
     * The String fields start non-null, so their getters return a String rather than null unless a
     * setter has stored null.
     */
    private String typeName ="";
    /**
     * priceType starts at 1 and priceTypeName starts empty. Nothing here keeps the two in step, so
     * set them together.
     */
    private int priceType =1;
    private int forApp;
    private String priceTypeName ="";
    private String title ="";
    private String content ="";
    private String addtionCon ="";
    private String img="";
    private String url ="";
    private int ctime;
    private int salnum;
    /**
     * price and historyPrice are boxed and stay null until set. oldPrice is primitive and defaults
     * to 0.0.
     */
    private Double price;
    private double oldPrice;
    /**
     * hasBuy and collect default to false until a setter marks the item as bought or collected.
     */
    private boolean hasBuy;
    private boolean collect;//对应的用户是否收藏了
    private Double historyPrice;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getForApp() {
        return forApp;
    }

    public void setForApp(int forApp) {
        this.forApp = forApp;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getHistoryPrice() {
        return historyPrice;
    }

    public void setHistoryPrice(Double historyPrice) {
        this.historyPrice = historyPrice;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAddtionCon() {
        return addtionCon;
    }

    public void setAddtionCon(String addtionCon) {
        this.addtionCon = addtionCon;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public int getSalnum() {
        return salnum;
    }

    public void setSalnum(int salnum) {
        this.salnum = salnum;
    }

    public int getCtime() {
        return ctime;
    }

    public void setCtime(int ctime) {
        this.ctime = ctime;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getPriceTypeName() {
        return priceTypeName;
    }

    public void setPriceTypeName(String priceTypeName) {
        this.priceTypeName = priceTypeName;
    }

    public boolean isHasBuy() {
        return hasBuy;
    }

    public void setHasBuy(boolean hasBuy) {
        this.hasBuy = hasBuy;
    }

    public double getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(double oldPrice) {
        this.oldPrice = oldPrice;
    }
}
