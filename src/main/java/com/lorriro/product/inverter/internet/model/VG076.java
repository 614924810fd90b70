/*
 * Gson maps one JSON object onto VG076, filling each field from the key in its @SerializedName;
 * every getter and setter only reads or replaces its own field. InfoPacket nests it under the
 * outer key VG076, so {"VG076": {"VG012": "x"}} sets vG012 to "x" and leaves the other 47 fields
 * null. Unlike VG029 it has no default values, and its key set differs: it adds keys such as VG010
 * and VG132 and lacks VG011 and VG219. Values stay unparsed text, so conversion and range checks
 * fall to callers.
 */
package com.lorriro.product.inverter.internet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A new instance, from Gson or from new VG076(), starts with all 48 fields null, and Gson skips
 * any JSON key not listed here, such as VG011 or VG213, so those values are lost on a read and
 * write round trip.
 */
public class VG076 {

    @SerializedName("VG003")
    @Expose
    private String vG003;
    /**
     * VG010, VG013, VG019, VG024 and VG025 have no field in VG029.
     */
    @SerializedName("VG010")
    @Expose
    private String vG010;
    @SerializedName("VG012")
    @Expose
    private String vG012;
    @SerializedName("VG013")
    @Expose
    private String vG013;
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
    @SerializedName("VG019")
    @Expose
    private String vG019;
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
    @SerializedName("VG024")
    @Expose
    private String vG024;
    @SerializedName("VG025")
    @Expose
    private String vG025;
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
    /**
     * VG042, VG050, VG069, VG070 and VG073 are likewise declared only in this class.
     */
    @SerializedName("VG042")
    @Expose
    private String vG042;
    @SerializedName("VG043")
    @Expose
    private String vG043;
    @SerializedName("VG049")
    @Expose
    private String vG049;
    @SerializedName("VG050")
    @Expose
    private String vG050;
    @SerializedName("VG069")
    @Expose
    private String vG069;
    @SerializedName("VG070")
    @Expose
    private String vG070;
    @SerializedName("VG071")
    @Expose
    private String vG071;
    @SerializedName("VG072")
    @Expose
    private String vG072;
    @SerializedName("VG073")
    @Expose
    private String vG073;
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
    /**
     * The same key is held by vg104 in VG029, so code copying between the two models pairs
     * getVG104 here with getVg104 there.
     */
    @SerializedName("VG104")
    @Expose
    private String vG104;
    /**
     * VG132 and VG136, with the keys noted above, make up the 12 keys this class has and VG029
     * lacks.
     */
    @SerializedName("VG132")
    @Expose
    private String vG132;
    @SerializedName("VG135")
    @Expose
    private String vG135;
    @SerializedName("VG136")
    @Expose
    private String vG136;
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
     * A getter returns null when its key was missing and the text otherwise; a JSON number such as
     * 12 comes back as "12", so numeric use needs a null check before Integer.parseInt, which
     * throws NumberFormatException on null.
     */
    public String getVG094() {
        return vG094;
    }

    /**
     * A setter stores its argument unchanged; passing null makes a default Gson, which omits null
     * fields, leave VG094 out of the written JSON.
     */
    public void setVG094(String vG094) {
        this.vG094 = vG094;
    }

    public String getVG012() {
        return vG012;
    }

    public void setVG012(String vG012) {
        this.vG012 = vG012;
    }

    public String getVG132() {
        return vG132;
    }

    public void setVG132(String vG132) {
        this.vG132 = vG132;
    }

    public String getVG095() {
        return vG095;
    }

    public void setVG095(String vG095) {
        this.vG095 = vG095;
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

    public String getVG038() {
        return vG038;
    }

    public void setVG038(String vG038) {
        this.vG038 = vG038;
    }

    /**
     * VG029 declares no VG042 field, so this value has no counterpart accessor there.
     */
    public String getVG042() {
        return vG042;
    }

    public void setVG042(String vG042) {
        this.vG042 = vG042;
    }

    public String getVG099() {
        return vG099;
    }

    public void setVG099(String vG099) {
        this.vG099 = vG099;
    }

    public String getVG100() {
        return vG100;
    }

    public void setVG100(String vG100) {
        this.vG100 = vG100;
    }

    public String getVG050() {
        return vG050;
    }

    public void setVG050(String vG050) {
        this.vG050 = vG050;
    }

    /**
     * Spelled getVG071 here but getvG071 in VG029, so bean introspection names this property VG071
     * and the VG029 one vG071, though both read the JSON key VG071.
     */
    public String getVG071() {
        return vG071;
    }

    public void setVG071(String vG071) {
        this.vG071 = vG071;
    }

    public String getVG072() {
        return vG072;
    }

    public void setVG072(String vG072) {
        this.vG072 = vG072;
    }

    public String getVG135() {
        return vG135;
    }

    public void setVG135(String vG135) {
        this.vG135 = vG135;
    }

    public String getVG073() {
        return vG073;
    }

    public void setVG073(String vG073) {
        this.vG073 = vG073;
    }

    public String getVG003() {
        return vG003;
    }

    public void setVG003(String vG003) {
        this.vG003 = vG003;
    }

    public String getVG010() {
        return vG010;
    }

    public void setVG010(String vG010) {
        this.vG010 = vG010;
    }

    public String getVG013() {
        return vG013;
    }

    public void setVG013(String vG013) {
        this.vG013 = vG013;
    }

    public String getVG024() {
        return vG024;
    }

    public void setVG024(String vG024) {
        this.vG024 = vG024;
    }

    public String getVG025() {
        return vG025;
    }

    public void setVG025(String vG025) {
        this.vG025 = vG025;
    }

    /**
     * Bean introspection yields the property name VG104 here and vg104 for VG029's getVg104, while
     * both fields map to the key VG104.
     */
    public String getVG104() {
        return vG104;
    }

    public void setVG104(String vG104) {
        this.vG104 = vG104;
    }

    public String getVG016() {
        return vG016;
    }

    public void setVG016(String vG016) {
        this.vG016 = vG016;
    }

    public String getVG017() {
        return vG017;
    }

    public void setVG017(String vG017) {
        this.vG017 = vG017;
    }

    public String getVG033() {
        return vG033;
    }

    public void setVG033(String vG033) {
        this.vG033 = vG033;
    }

    public String getVG020() {
        return vG020;
    }

    public void setVG020(String vG020) {
        this.vG020 = vG020;
    }

    public String getVG070() {
        return vG070;
    }

    public void setVG070(String vG070) {
        this.vG070 = vG070;
    }

    /**
     * getVG069 and getVG070 sit in reverse key order; accessor position carries no meaning, and no
     * method here depends on another having been called first.
     */
    public String getVG069() {
        return vG069;
    }

    public void setVG069(String vG069) {
        this.vG069 = vG069;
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

    /**
     * Each of these getters reads one field only; no method checks that several keys arrived
     * together, so any mix of null and non-null fields is possible.
     */
    public String getVG014() {
        return vG014;
    }

    public void setVG014(String vG014) {
        this.vG014 = vG014;
    }

    public String getVG019() {
        return vG019;
    }

    public void setVG019(String vG019) {
        this.vG019 = vG019;
    }

    public String getVG015() {
        return vG015;
    }

    public void setVG015(String vG015) {
        this.vG015 = vG015;
    }

    public String getVG026() {
        return vG026;
    }

    public void setVG026(String vG026) {
        this.vG026 = vG026;
    }

    public String getVG136() {
        return vG136;
    }

    /**
     * setVG136 writes one of the keys VG029 lacks; like every setter here it accepts null and any
     * text, including values that are not numbers.
     */
    public void setVG136(String vG136) {
        this.vG136 = vG136;
    }

}
