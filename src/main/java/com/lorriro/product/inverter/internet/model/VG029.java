/*
 * Gson maps one JSON object onto VG029, filling each field from the key named in its
 * @SerializedName, and the accessors only read or replace those fields. ActualPacket nests it
 * under the outer key VG029, so {"VG029": {"VG003": "x"}} sets vG003 to "x" and leaves every other
 * field null except vg011, which keeps "0". Values are stored as text without checks, and no field
 * depends on another.
 */
package com.lorriro.product.inverter.internet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VG029 {

    @SerializedName("VG003")
    @Expose
    private String vG003;

    /**
     * JSON keys with no field here, such as VG010, are skipped on read and so are absent when the
     * object is written back out.
     */
    @SerializedName("VG012")
    @Expose
    private String vG012;
    @SerializedName("VG014")
    @Expose
    private String vG014;
    @SerializedName("VG015")
    @Expose
    private String vG015;
    @SerializedName("VG016")
    @Expose
    private String vG016;
    @SerializedName("VG017")
    @Expose
    private String vG017;
    @SerializedName("VG018")
    @Expose
    private String vG018;
    @SerializedName("VG020")
    @Expose
    private String vG020;
    @SerializedName("VG021")
    @Expose
    private String vG021;
    @SerializedName("VG022")
    @Expose
    private String vG022;
    @SerializedName("VG023")
    @Expose
    private String vG023;
    @SerializedName("VG026")
    @Expose
    private String vG026;
    @SerializedName("VG033")
    @Expose
    private String vG033;
    @SerializedName("VG034")
    @Expose
    private String vG034;
    @SerializedName("VG035")
    @Expose
    private String vG035;
    @SerializedName("VG036")
    @Expose
    private String vG036;
    @SerializedName("VG037")
    @Expose
    private String vG037;
    @SerializedName("VG038")
    @Expose
    private String vG038;
    @SerializedName("VG043")
    @Expose
    private String vG043;
    @SerializedName("VG049")
    @Expose
    private String vG049;
    @SerializedName("VG071")
    @Expose
    private String vG071;
    @SerializedName("VG072")
    @Expose
    private String vG072;
    @SerializedName("VG088")
    @Expose
    private String vG088;
    @SerializedName("VG089")
    @Expose
    private String vG089;
    @SerializedName("VG094")
    @Expose
    private String vG094;
    @SerializedName("VG095")
    @Expose
    private String vG095;
    @SerializedName("VG096")
    @Expose
    private String vG096;
    @SerializedName("VG097")
    @Expose
    private String vG097;
    @SerializedName("VG098")
    @Expose
    private String vG098;
    @SerializedName("VG099")
    @Expose
    private String vG099;
    @SerializedName("VG100")
    @Expose
    private String vG100;
    @SerializedName("VG135")
    @Expose
    private String vG135;
    @SerializedName("VG141")
    @Expose
    private String vG141;
    @SerializedName("VG174")
    @Expose
    private String vG174;
    @SerializedName("VG183")
    @Expose
    private String vG183;
    @SerializedName("VG184")
    @Expose
    private String vG184;
    /**
     * VG011, VG018, VG185, VG186, VG213 and VG219 appear here but have no field in VG076.
     */
    @SerializedName("VG185")
    @Expose
    private String vG185;
    @SerializedName("VG186")
    @Expose
    private String vG186;
    @SerializedName("VG213")
    @Expose
    private String vG213;

    /**
     * Lowercase field names do not change the keys: matching is exact and case-sensitive, so a
     * payload key spelled "vg104" would not fill this field.
     */
    @SerializedName("VG104")
    @Expose
    private String vg104;
    @SerializedName("VG219")
    @Expose
    private String vg219;

    /**
     * The initializer runs because Gson builds VG029 through its implicit no-arg constructor;
     * declaring only constructors with parameters would let Gson skip it and leave null. A missing
     * VG011 key keeps "0", but an explicit JSON null overwrites it with null.
     */
    @SerializedName("VG011")
    @Expose
    private String vg011 = "0";

    /**
     * No default applies here, so null means VG104 was absent from the parsed JSON or was cleared
     * through setVg104.
     */
    public String getVg104() {
        return this.vg104;
    }

    public void setVg104(String vg104) {
        this.vg104 = vg104;
    }

    public String getVg219() {
        return this.vg219;
    }

    public void setVg219(String vg219) {
        this.vg219 = vg219;
    }

    /**
     * A fresh instance returns "0"; null appears only after setVg011(null) or a JSON null for
     * VG011.
     */
    public String getVg011() {
        return vg011;
    }


    /**
     * Setting null makes a default Gson, which omits null fields, leave VG011 out of the output
     * rather than write "0".
     */
    public void setVg011(String vg011) {
        this.vg011 = vg011;
    }

    /**
     * Callers parsing this text as a number must check for null first; Integer.parseInt(null)
     * throws NumberFormatException.
     */
    public String getVG015() {
        return vG015;
    }

    /**
     * Each setter stores its argument unchanged, with no trimming or format check, and touches no
     * other field.
     */
    public void setVG015(String vG015) {
        this.vG015 = vG015;
    }

    public String getVG014() {
        return vG014;
    }

    public void setVG014(String vG014) {
        this.vG014 = vG014;
    }

    public String getVG012() {
        return vG012;
    }

    public void setVG012(String vG012) {
        this.vG012 = vG012;
    }

    public String getVG016() {
        return vG016;
    }

    public void setVG016(String vG016) {
        this.vG016 = vG016;
    }

    public String getVG003() {
        return vG003;
    }

    public void setVG003(String vG003) {
        this.vG003 = vG003;
    }

    public String getVG017() {
        return vG017;
    }

    public void setVG017(String vG017) {
        this.vG017 = vG017;
    }

    public String getVG018() {
        return vG018;
    }

    public void setVG018(String vG018) {
        this.vG018 = vG018;
    }

    public String getVG020() {
        return vG020;
    }

    public void setVG020(String vG020) {
        this.vG020 = vG020;
    }

    public String getVG021() {
        return vG021;
    }

    public void setVG021(String vG021) {
        this.vG021 = vG021;
    }

    public String getVG022() {
        return vG022;
    }

    public void setVG022(String vG022) {
        this.vG022 = vG022;
    }

    public String getVG023() {
        return vG023;
    }

    public void setVG023(String vG023) {
        this.vG023 = vG023;
    }

    public String getVG026() {
        return vG026;
    }

    public void setVG026(String vG026) {
        this.vG026 = vG026;
    }

    public String getVG033() {
        return vG033;
    }

    public void setVG033(String vG033) {
        this.vG033 = vG033;
    }

    public String getVG034() {
        return vG034;
    }

    public void setVG034(String vG034) {
        this.vG034 = vG034;
    }

    public String getVG035() {
        return vG035;
    }

    public void setVG035(String vG035) {
        this.vG035 = vG035;
    }

    public String getVG036() {
        return vG036;
    }

    public void setVG036(String vG036) {
        this.vG036 = vG036;
    }

    public String getVG174() {
        return vG174;
    }

    public void setVG174(String vG174) {
        this.vG174 = vG174;
    }

    public String getVG088() {
        return vG088;
    }

    public void setVG088(String vG088) {
        this.vG088 = vG088;
    }

    public String getVG089() {
        return vG089;
    }

    public void setVG089(String vG089) {
        this.vG089 = vG089;
    }

    public String getVG049() {
        return vG049;
    }

    public void setVG049(String vG049) {
        this.vG049 = vG049;
    }

    public String getVG141() {
        return vG141;
    }

    public void setVG141(String vG141) {
        this.vG141 = vG141;
    }

    public String getVG185() {
        return vG185;
    }

    public void setVG185(String vG185) {
        this.vG185 = vG185;
    }

    public String getVG186() {
        return vG186;
    }

    public void setVG186(String vG186) {
        this.vG186 = vG186;
    }

    public String getVG183() {
        return vG183;
    }

    public void setVG183(String vG183) {
        this.vG183 = vG183;
    }

    public String getVG184() {
        return vG184;
    }

    public void setVG184(String vG184) {
        this.vG184 = vG184;
    }

    public String getVG043() {
        return vG043;
    }

    public void setVG043(String vG043) {
        this.vG043 = vG043;
    }

    public String getVG037() {
        return vG037;
    }

    public void setVG037(String vG037) {
        this.vG037 = vG037;
    }

    public String getVG072() {
        return vG072;
    }

    public void setVG072(String vG072) {
        this.vG072 = vG072;
    }

    public String getVG100() {
        return vG100;
    }

    public void setVG100(String vG100) {
        this.vG100 = vG100;
    }

    public String getVG038() {
        return vG038;
    }

    public void setVG038(String vG038) {
        this.vG038 = vG038;
    }

    public String getVG094() {
        return vG094;
    }

    public void setVG094(String vG094) {
        this.vG094 = vG094;
    }

    public String getVG095() {
        return vG095;
    }

    public void setVG095(String vG095) {
        this.vG095 = vG095;
    }

    public String getVG096() {
        return vG096;
    }

    public void setVG096(String vG096) {
        this.vG096 = vG096;
    }

    public String getVG097() {
        return vG097;
    }

    public void setVG097(String vG097) {
        this.vG097 = vG097;
    }

    public String getVG098() {
        return vG098;
    }

    public void setVG098(String vG098) {
        this.vG098 = vG098;
    }

    public String getVG099() {
        return vG099;
    }

    public void setVG099(String vG099) {
        this.vG099 = vG099;
    }

    public String getVG135() {
        return vG135;
    }

    public void setVG135(String vG135) {
        this.vG135 = vG135;
    }

    /**
     * Bean-style introspection derives vG071 from getvG071, VG015 from getVG015 and vg104 from
     * getVg104, so tools that bind by property name see three spellings in this class; Gson, which
     * uses the fields, is unaffected.
     */
    public String getvG071() {
        return vG071;
    }

    public void setvG071(String vG071) {
        this.vG071 = vG071;
    }

    public String getvG213() {
        return vG213;
    }

    /**
     * setvG213 shares the lowercase-v spelling of getvG213, so both resolve to the same bean
     * property vG213.
     */
    public void setvG213(String vG213) {
        this.vG213 = vG213;
    }
}
