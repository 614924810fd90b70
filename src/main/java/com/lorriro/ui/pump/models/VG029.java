/*
 * Holds one flat record of string values that Gson reads from and writes to a JSON object, with
 * one String field for each key from VG002 to VG991. Gson reads and writes the fields directly by
 * reflection. The getter and setter pairs are for the app's own code and play no part in parsing.
 * No value is checked or converted, so each field keeps the raw JSON string, and only VG298 starts
 * out non-null. There is no shared state and no required call order, so fields can be set or read
 * in any order.
 */
package com.lorriro.ui.pump.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The class has no declared constructor, so it gets the implicit no-arg one. Gson uses that
 * constructor when it builds an instance, which means field initializers such as the default for
 * code298 run before parsed values are applied.
 */
public class VG029 {
    @SerializedName("VG002")
    @Expose
    private String code002;
    @SerializedName("VG003")
    @Expose
    private String code003;
    @SerializedName("VG004")
    @Expose
    private String code004;
    @SerializedName("VG005")
    @Expose
    private String code005;

    @SerializedName("VG007")
    @Expose
    private String code007;
    @SerializedName("VG008")
    @Expose
    private String code008;
    @SerializedName("VG011")
    @Expose
    private String code011;
    @SerializedName("VG012")
    @Expose
    private String code012;

    @SerializedName("VG014")
    @Expose
    private String code014;

    @SerializedName("VG030")
    @Expose
    private String code030;

    @SerializedName("VG039")
    @Expose
    private String code039;
    @SerializedName("VG041")
    @Expose
    private String code041;

    @SerializedName("VG092")
    @Expose
    private String code092;
    @SerializedName("VG093")
    @Expose
    private String code093;

    @SerializedName("VG094")
    @Expose
    private String code094;
    @SerializedName("VG132")
    @Expose
    private String code132;
    @SerializedName("VG136")
    @Expose
    private String code136;
    @SerializedName("VG160")
    @Expose
    private String code160;

    @SerializedName("VG174")
    @Expose
    private String code174;
    @SerializedName("VG175")
    @Expose
    private String code175;
    @SerializedName("VG176")
    @Expose
    private String code176;

    @SerializedName("VG177")
    @Expose
    private String code177;
    @SerializedName("VG178")
    @Expose
    private String code178;
    @SerializedName("VG194")
    @Expose
    private String code194;
    @SerializedName("VG197")
    @Expose
    private String code197;
    @SerializedName("VG251")
    @Expose
    private String code251;
    @SerializedName("VG261")
    @Expose
    private String code261;
    @SerializedName("VG265")
    @Expose
    private String code265;
    @SerializedName("VG266")
    @Expose
    private String code266;
    @SerializedName("VG267")
    @Expose
    private String code267;
    @SerializedName("VG268")
    @Expose
    private String code268;
    @SerializedName("VG269")
    @Expose
    private String code269;
    @SerializedName("VG270")
    @Expose
    private String code270;
    @SerializedName("VG271")
    @Expose
    private String code271;
    @SerializedName("VG272")
    @Expose
    private String code272;
    @SerializedName("VG273")
    @Expose
    private String code273;
    @SerializedName("VG274")
    @Expose
    private String code274;
    @SerializedName("VG991")
    @Expose
    private String code991;
    /**
     * The keys from VG010 onward are not in numeric order with the block above. Any new field
     * needs its own unique key string, whatever its position in the file.
     */
    @SerializedName("VG010")
    @Expose
    private String code010;
    @SerializedName("VG015")
    @Expose
    private String code015;
    @SerializedName("VG034")
    @Expose
    private String code034;
    @SerializedName("VG045")
    @Expose
    private String code045;
    @SerializedName("VG069")
    @Expose
    private String code069;
    @SerializedName("VG070")
    @Expose
    private String code070;
    @SerializedName("VG145")
    @Expose
    private String code145;
    @SerializedName("VG191")
    @Expose
    private String code191;
    @SerializedName("VG192")
    @Expose
    private String code192;
    @SerializedName("VG195")
    @Expose
    private String code195;
    @SerializedName("VG256")
    @Expose
    private String code256;
    @SerializedName("VG258")
    @Expose
    private String code258;
    @SerializedName("VG262")
    @Expose
    private String code262;
    @SerializedName("VG264")
    @Expose
    private String code264;
    @SerializedName("VG277")
    @Expose
    private String code277;
    @SerializedName("VG278")
    @Expose
    private String code278;
    @SerializedName("VG279")
    @Expose
    private String code279;
    @SerializedName("VG286")
    @Expose
    private String code286;
    @SerializedName("VG290")
    @Expose
    private String code290;
    @SerializedName("VG291")
    @Expose
    private String code291;
    @SerializedName("VG292")
    @Expose
    private String code292;
    @SerializedName("VG293")
    @Expose
    private String code293;
    @SerializedName("VG295")
    @Expose
    private String code295;

    /**
     * This accessor comes before the declaration of code302, which Java allows because method
     * bodies can refer to fields declared later in the class. It returns whatever Gson or setVg302
     * last stored for key VG302.
     */
    public String getVg302() {
        return code302;
    }

    public void setVg302(String code302) {
        this.code302 = code302;
    }

    @SerializedName("VG296")
    @Expose
    private String code296;
    /**
     * A freshly constructed object, and a parse whose JSON has no VG298 key, both keep "40" here.
     * If the JSON carries VG298 as null, Gson sets the field to null, and setVg298(null) does the
     * same. After that the default is gone, and the key is left out of the output under Gson's
     * default settings.
     */
    @SerializedName("VG298")
    @Expose
    private String code298 = "40";
    @SerializedName("VG300")
    @Expose
    private String code300;
    @SerializedName("VG301")
    @Expose
    private String code301;
    @SerializedName("VG302")
    @Expose
    private String code302;
    @SerializedName("VG303")
    @Expose
    private String code303;



    /**
     * Like every accessor in the class, this one returns the stored String reference as it is,
     * with no trimming, parsing or null handling. Callers must expect null for any key that was
     * absent.
     */
    public String getVg300() {
        return code300;
    }
    public void setVg300(String code300) {
        this.code300 = code300;
    }

    public String getVg303() {
        return code303;
    }

    public void setVg303(String code303) {
        this.code303 = code303;
    }

    /**
     * Returns "40" on a new instance until a setter call or a parse replaces the value, unlike
     * every other getter here, which starts out returning null.
     */
    public String getVg298() {
        return code298;
    }

    /**
     * Passing null removes the "40" default for this instance. No code here restores it later.
     */
    public void setVg298(String code298) {
        this.code298 = code298;
    }

    public String getVg290() {
        return code290;
    }

    public void setVg290(String code290) {
        this.code290 = code290;
    }

    public String getVg296() {
        return code296;
    }

    public void setVg296(String code296) {
        this.code296 = code296;
    }

    public String getVg295() {
        return code295;
    }

    public void setVg295(String code295) {
        this.code295 = code295;
    }

    /**
     * Accessor names differ in case across the class (getVg, getvg, getvG, getVG). Java method
     * names are case-sensitive, so callers must match each spelling exactly, and the spelling has
     * no effect on the JSON key.
     */
    public String getvg293() {
        return code293;
    }

    public void setvg293(String code293) {
        this.code293 = code293;
    }

    public String getvg291() {
        return code291;
    }

    public void setvg291(String code291) {
        this.code291 = code291;
    }

    /**
     * Reads code286, which maps to key VG286. The lowercase "vg" prefix matches its setter
     * setvg286 below.
     */
    public String getvg286() {
        return code286;
    }

    public void setvg286(String code286) {
        this.code286 = code286;
    }

    public String getVg292() {
        return code292;
    }

    public void setVg292(String code292) {
        this.code292 = code292;
    }

    public String getVg069() {
        return code069;
    }

    public void setVg069(String code069) {
        this.code069 = code069;
    }

    public String getVg070() {
        return code070;
    }

    public void setVg070(String code070) {
        this.code070 = code070;
    }

    public String getVg262() {
        return code262;
    }

    public void setVg262(String code262) {
        this.code262 = code262;
    }

    public String getVg145() {
        return code145;
    }

    public void setVg145(String code145) {
        this.code145 = code145;
    }

    public String getVg045() {
        return code045;
    }

    public void setVg045(String code045) {
        this.code045 = code045;
    }

    public String getVg034() {
        return code034;
    }

    public void setVg034(String code034) {
        this.code034 = code034;
    }

    public String getVg010() {
        return code010;
    }

    public void setVg010(String code010) {
        this.code010 = code010;
    }

    public String getVg264() {
        return code264;
    }

    public void setVg264(String code264) {
        this.code264 = code264;
    }

    public String getVg279() {
        return code279;
    }

    public void setVg279(String code279) {
        this.code279 = code279;
    }

    public String getVg277() {
        return code277;
    }

    public void setVg277(String code277) {
        this.code277 = code277;
    }

    public String getVg278() {
        return code278;
    }

    public void setVg278(String code278) {
        this.code278 = code278;
    }

    public String getVg195() {
        return code195;
    }

    public void setVg195(String code195) {
        this.code195 = code195;
    }

    public String getVg191() {
        return code191;
    }

    public void setVg191(String code191) {
        this.code191 = code191;
    }

    public String getVg192() {
        return code192;
    }

    public void setVg192(String code192) {
        this.code192 = code192;
    }

    public String getVg256() {
        return code256;
    }

    public void setVg256(String code256) {
        this.code256 = code256;
    }

    /**
     * The getter for code015 pairs with setVg105 below, which writes this same field.
     */
    public String getVg015() {
        return code015;
    }

    /**
     * Stores into code015, the field that is mapped to key VG015 and read by getVg015.
     */
    public void setVg105(String code015) {
        this.code015 = code015;
    }

    public String getvG160() {
        return code160;
    }

    public void setvG160(String code160) {
        this.code160 = code160;
    }

    public String getvG261() {
        return code261;
    }

    public void setvG261(String code261) {
        this.code261 = code261;
    }

    /**
     * Reads code007, which maps to key VG007. It is declared among the "vG" accessors rather than
     * with the "VG" block further down.
     */
    public String getvG007() {
        return code007;
    }

    public void setvG007(String code007) {
        this.code007 = code007;
    }

    public String getvG991() {
        return code991;
    }

    public void setvG991(String code991) {
        this.code991 = code991;
    }

    /**
     * Writes code197, the same field that setvG197 writes and getvG197 reads. Whichever of the two
     * setters runs last decides the value, and Gson emits that value under key VG197.
     */
    public void setvG029(String code197) {
        this.code197 = code197;
    }

    /**
     * Returns code197, whichever of setvG029, setvG197 or parsing last assigned it.
     */
    public String getvG197() {
        return code197;
    }

    public String getvG268() {
        return code268;
    }

    public void setvG268(String code268) {
        this.code268 = code268;
    }

    public String getvG269() {
        return code269;
    }

    public void setvG269(String code269) {
        this.code269 = code269;
    }

    public String getvG270() {
        return code270;
    }

    public void setvG270(String code270) {
        this.code270 = code270;
    }

    public String getvG271() {
        return code271;
    }

    public void setvG271(String code271) {
        this.code271 = code271;
    }

    public String getvG272() {
        return code272;
    }

    public void setvG272(String code272) {
        this.code272 = code272;
    }

    public String getvG273() {
        return code273;
    }

    public void setvG273(String code273) {
        this.code273 = code273;
    }

    public String getvG274() {
        return code274;
    }

    public void setvG274(String code274) {
        this.code274 = code274;
    }

    /**
     * The "VG" block below covers the keys from VG002 to VG267 that are declared at the top of the
     * class. Each getter and setter pair touches only its own field, so setting one key never
     * changes another.
     */
    public String getVG002() {
        return code002;
    }

    public void setVG002(String code002) {
        this.code002 = code002;
    }

    public String getVG003() {
        return code003;
    }

    public void setVG003(String code003) {
        this.code003 = code003;
    }

    public String getVG004() {
        return code004;
    }

    public void setVG004(String code004) {
        this.code004 = code004;
    }

    public String getVG005() {
        return code005;
    }

    public void setVG005(String code005) {
        this.code005 = code005;
    }

    public String getVG008() {
        return code008;
    }

    public void setVG008(String code008) {
        this.code008 = code008;
    }

    public String getVG011() {
        return code011;
    }

    public void setVG011(String code011) {
        this.code011 = code011;
    }

    public String getVG012() {
        return code012;
    }

    public void setVG012(String code012) {
        this.code012 = code012;
    }

    public String getVG014() {
        return code014;
    }

    public void setVG014(String code014) {
        this.code014 = code014;
    }

    public String getVG030() {
        return code030;
    }

    public void setVG030(String code030) {
        this.code030 = code030;
    }

    public String getVG039() {
        return code039;
    }

    public void setVG039(String code039) {
        this.code039 = code039;
    }

    public String getVG041() {
        return code041;
    }

    public void setVG041(String code041) {
        this.code041 = code041;
    }

    public String getVG092() {
        return code092;
    }

    public void setVG092(String code092) {
        this.code092 = code092;
    }

    public String getVG093() {
        return code093;
    }

    public void setVG093(String code093) {
        this.code093 = code093;
    }

    public String getVG094() {
        return code094;
    }

    public void setVG094(String code094) {
        this.code094 = code094;
    }

    public String getVG132() {
        return code132;
    }

    public void setVG132(String code132) {
        this.code132 = code132;
    }

    public String getVG136() {
        return code136;
    }

    public void setVG136(String code136) {
        this.code136 = code136;
    }

    public String getVG174() {
        return code174;
    }

    public void setVG174(String code174) {
        this.code174 = code174;
    }

    public String getVG175() {
        return code175;
    }

    public void setVG175(String code175) {
        this.code175 = code175;
    }

    public String getVG176() {
        return code176;
    }

    public void setVG176(String code176) {
        this.code176 = code176;
    }

    public String getVG177() {
        return code177;
    }

    public void setVG177(String code177) {
        this.code177 = code177;
    }

    public String getVG178() {
        return code178;
    }

    public void setVG178(String code178) {
        this.code178 = code178;
    }

    public String getVG194() {
        return code194;
    }

    public void setVG194(String code194) {
        this.code194 = code194;
    }

    public String getVG251() {
        return code251;
    }

    public void setVG251(String code251) {
        this.code251 = code251;
    }

    public String getVG265() {
        return code265;
    }

    public void setVG265(String code265) {
        this.code265 = code265;
    }

    public String getVG266() {
        return code266;
    }

    public void setVG266(String code266) {
        this.code266 = code266;
    }

    public String getVG267() {
        return code267;
    }

    public void setVG267(String code267) {
        this.code267 = code267;
    }

    /**
     * The second setter for code197. It overwrites any value set by setvG029, and the reverse is
     * also true.
     */
    public void setvG197(String code197) {
        this.code197 = code197;
    }

    /**
     * Sets code301, which is emitted under key VG301 the next time Gson serializes this object.
     * Passing null leaves the key out of the output under Gson's default settings.
     */
    public void setVG301(String code301) {
        this.code301 = code301;
    }

    public String getVG301() {
        return code301;
    }

    /**
     * Reads code258, which maps to key VG258. Like the other fields without an initializer, it
     * stays null until parsing or setVg258 gives it a value.
     */
    public String getVg258() {
        return code258;
    }

    public void setVg258(String code258) {
        this.code258 = code258;
    }
}
