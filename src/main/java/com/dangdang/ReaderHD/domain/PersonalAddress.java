/*
 * Holds one customer shipping address and moves it between Android components as a Parcelable. The
 * Parcel constructor and writeToParcel share a fixed field order, and CREATOR links them for
 * unmarshalling. getOnlyCity and getOnlyArea split the combined city text on a comma and cache the
 * parts in onlyCity and onlyArea. toString joins the fields back into one comma-separated line,
 * using city whole in place of onlyCity and onlyArea when city is filled.
 */
package com.dangdang.ReaderHD.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.dangdang.ReaderHD.utils.Utils;

import java.util.Date;

/**
 * 个人信息类
 * 
 */
public class PersonalAddress implements Parcelable {
    
    /**
     * 地址id
     */
    private int custAddrId;
    
    /**
     * 地址详细信息
     */
    private String addrDetail;
    
    /**
     * 城市
     */
    private String city;
    
    /**
     * 国家
     */
    private String country;
    
    /**
     * 客户Id
     */
    private int custId;
    
    /**
     * 序号
     */
    private int num;
    
    /**
     * 省（直辖市）
     */
    private String province;
    
    /**
     * 收货人姓名
     */
    private String shipMan;
    
    /**
     * 手机号码
     */
    private String shipPhone;
    
    /**
     * 固话
     */
    private String shipTelePhone;
    
    /**
     * Read only by toString: when it passes Utils.checkStr it is appended in place of shipPhone
     * and shipTelePhone, which otherwise fill two fields.
     */
    private String shipMb;
    
    /**
     * 邮编
     */
    private String shipZip;
    
    /**
     * 地址状态
     */
    private int status;
    
    /**
     * 上次下单日期
     */
    private Date lastOrderDate;
    
    /**
     *（地区）
     */
    private String onlyArea;
    
    /**
     * 城市（市）
     */
    private String onlyCity;
    
    /**
     * The numeric region ids travel through the parcel alongside the text names; nothing in this
     * class keeps them in step with province, city or onlyArea.
     */
    private int provinceId;
    
    private int cityId;
    
    private int areaId;
    
    /**
     * Leaves every int at 0 and every reference at null until setters fill them.
     */
    public PersonalAddress() {}
    
    /**
     * Reads values in exactly the order writeToParcel writes them, so adding, removing or
     * reordering a field has to be done in both places or later values land in the wrong fields.
     */
    public PersonalAddress(Parcel in) {
        custAddrId = in.readInt();
        addrDetail = in.readString();
        city = in.readString();
        country = in.readString();
        custId = in.readInt();
        num = in.readInt();
        province = in.readString();
        shipMan = in.readString();
        shipPhone = in.readString();
        shipTelePhone = in.readString();
        shipMb = in.readString();
        shipZip = in.readString();
        status = in.readInt();
        onlyArea = in.readString();
        onlyCity = in.readString();
        provinceId = in.readInt();
        cityId = in.readInt();
        areaId = in.readInt();
    }
    
    public String getAddrDetail() {
        return addrDetail;
    }
    
    public void setAddrDetail(String addrDetail) {
        this.addrDetail = addrDetail;
    }
    
    public String getCity() {
        return city;
    }
    
    public void setCity(String city) {
        this.city = city;
    }
    
    public String getCountry() {
        return country;
    }
    
    public void setCountry(String country) {
        this.country = country;
    }
    
    public int getCustAddrId() {
        return custAddrId;
    }
    
    public void setCustAddrId(int custAddrId) {
        this.custAddrId = custAddrId;
    }
    
    public int getCustId() {
        return custId;
    }
    
    public void setCustId(int custId) {
        this.custId = custId;
    }
    
    public Date getLastOrderDate() {
        return lastOrderDate;
    }
    
    public void setLastOrderDate(Date lastOrderDate) {
        this.lastOrderDate = lastOrderDate;
    }
    
    public int getNum() {
        return num;
    }
    
    public void setNum(int num) {
        this.num = num;
    }
    
    public String getProvince() {
        return province;
    }
    
    public void setProvince(String province) {
        this.province = province;
    }
    
    public String getShipMan() {
        return shipMan;
    }
    
    public void setShipMan(String shipMan) {
        this.shipMan = shipMan;
    }
    
    public String getShipPhone() {
        return shipPhone;
    }
    
    public void setShipPhone(String shipPhone) {
        this.shipPhone = shipPhone;
    }
    
    public String getShipTelePhone() {
        return shipTelePhone;
    }
    
    public void setShipTelePhone(String shipTelePhone) {
        this.shipTelePhone = shipTelePhone;
    }
    
    public String getShipZip() {
        return shipZip;
    }
    
    public void setShipZip(String shipZip) {
        this.shipZip = shipZip;
    }
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public String getShipMb() {
        return shipMb;
    }
    
    public void setShipMb(String shipMb) {
        this.shipMb = shipMb;
    }
    
    public String getOnlyArea() {
        try {
            // city is split as two comma-separated parts with the area second, so "C,A" yields
            // "A"; the result overwrites onlyArea on every call where city is filled.
            if (Utils.checkStr(city)) {
                onlyArea = city.split(",")[1]; // 如果city字段有值
            }
        } catch (Exception e) {
            // If city has no comma, index 1 throws ArrayIndexOutOfBoundsException, which is caught
            // here, so onlyArea keeps whatever value it had before.
            e.printStackTrace();
        }
        return onlyArea;
    }
    
    public void setOnlyArea(String area) {
        this.onlyArea = area;
    }
    
    public String getOnlyCity() {
        try {
            // Same split as getOnlyArea but keeps the first part, so "C,A" yields "C"; a city with
            // no comma yields the whole string, because split then returns a one-element array.
            if (Utils.checkStr(city)) {
                onlyCity = city.split(",")[0]; // 如果city字段有值
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return onlyCity;
    }
    
    public void setOnlyCity(String onlyCity) {
        this.onlyCity = onlyCity;
    }
    
    public int getProvinceId() {
        return provinceId;
    }
    
    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }
    
    public int getCityId() {
        return cityId;
    }
    
    public void setCityId(int cityId) {
        this.cityId = cityId;
    }
    
    public int getAreaId() {
        return areaId;
    }
    
    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    /**
     * shipMan must be non-null because the StringBuilder(String) constructor throws
     * NullPointerException on null; any other null field is appended as the text "null". For
     * example shipMan "M", province "P", city "C,A", addrDetail "D", shipZip "Z", empty shipMb,
     * shipPhone "1" and shipTelePhone "2" give "M,P,C,A,D,Z,1,2".
     */
    @Override
    public String toString() {
        //收货人,省份,城市,所在地区,详细地址,收货人邮编,收货人手机号或固定电话1,收货人固定电话2
        StringBuilder buff = new StringBuilder(shipMan);
        buff.append(",");
        buff.append(province);
        buff.append(",");
        // A filled city already holds the two parts that getOnlyCity and getOnlyArea split out, so
        // it is written whole in their place.
        if (Utils.checkStr(city)) {
            buff.append(city); // 如果city字段有值
        } else {
            buff.append(onlyCity);
            buff.append(",");
            buff.append(onlyArea);
        }
        buff.append(",");
        buff.append(addrDetail);
        buff.append(",");
        buff.append(shipZip);
        buff.append(",");
        // A filled shipMb is written as one value; otherwise shipPhone and shipTelePhone are
        // written as two comma-separated values.
        if (Utils.checkStr(shipMb)) {
            buff.append(shipMb);
        } else {
            buff.append(shipPhone);
            buff.append(",");
            buff.append(shipTelePhone);
        }
        return buff.toString();
    }
    
    // --------------------------------------------------------Override

    @Override
    public int describeContents() {
        // No file descriptors are written, so Parcelable expects 0 here.
        return 0;
    }

    /**
     * Null strings survive the round trip, since writeString and readString carry null through.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(custAddrId);
        dest.writeString(addrDetail);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeInt(custId);
        dest.writeInt(num);
        dest.writeString(province);
        dest.writeString(shipMan);
        dest.writeString(shipPhone);
        dest.writeString(shipTelePhone);
        dest.writeString(shipMb);
        dest.writeString(shipZip);
        dest.writeInt(status);
        dest.writeString(onlyArea);
        dest.writeString(onlyCity);
        dest.writeInt(provinceId);
        dest.writeInt(cityId);
        dest.writeInt(areaId);
    }
    
    /**
     * Required by Parcelable: Android calls createFromParcel to rebuild an instance through the
     * Parcel constructor, and newArray to size arrays of this type.
     */
    public static final Parcelable.Creator<PersonalAddress> CREATOR = new Parcelable.Creator<PersonalAddress>() {
        
        @Override
        public PersonalAddress createFromParcel(Parcel in) {
            return new PersonalAddress(in);
        }
        
        @Override
        public PersonalAddress[] newArray(int size) {
            return new PersonalAddress[size];
        }
    };

}
