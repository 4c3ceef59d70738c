/*
 * Defines contact attribute keys as String constants. Each constant's value is its own name with
 * the A_ prefix dropped; for example, A_hobby is "hobby". New keys should follow that pattern so
 * that the name alone tells the value. The keys form groups: yomi names, custom dates, phones and
 * fields, email labels and display names, and single unnumbered fields.
 */
package com.lorlanix.operation.data;

/**
 * The class is final, so it cannot be subclassed, and it holds only static String fields.
 */
public final class EwsContactConstants {

    public static final String A_primaryphone = "primaryphone"; 
    public static final String A_displayname = "displayname"; 
    public static final String A_additionalimaddresses = "additionalimaddresses"; 

    /**
     * Numbered keys from 1 to 10, with the number placed between yomichild and name, so the tenth
     * key is yomichild10name, not yomichildname10.
     */
    public static final String A_yomichild1name = "yomichild1name"; 
    public static final String A_yomichild2name = "yomichild2name"; 
    public static final String A_yomichild3name = "yomichild3name"; 
    public static final String A_yomichild4name = "yomichild4name"; 
    public static final String A_yomichild5name = "yomichild5name"; 
    public static final String A_yomichild6name = "yomichild6name"; 
    public static final String A_yomichild7name = "yomichild7name"; 
    public static final String A_yomichild8name = "yomichild8name"; 
    public static final String A_yomichild9name = "yomichild9name"; 
    public static final String A_yomichild10name = "yomichild10name"; 
    public static final String A_yomimiddlename = "yomimiddlename"; 
    public static final String A_hagakigreetingcards = "hagakigreetingcards"; 
    public static final String A_astrologysign = "astrologysign"; 
    public static final String A_bloodtype = "bloodtype"; 
    public static final String A_age = "age"; 
    /**
     * Two numbered date keys, followed by four numbered phone keys.
     */
    public static final String A_customdate1 = "customdate1"; 
    public static final String A_customdate2 = "customdate2";
    public static final String A_customphone1 = "customphone1"; 
    public static final String A_customphone2 = "customphone2";
    public static final String A_customphone3 = "customphone3"; 
    public static final String A_customphone4 = "customphone4"; 
    /**
     * Eight numbered plain keys, 1 to 8. They share the custom prefix with the date and phone keys
     * above, so only the full string tells the three groups apart; customdate1, customphone1 and
     * custom1 are three different keys.
     */
    public static final String A_custom1 = "custom1"; 
    public static final String A_custom2 = "custom2"; 
    public static final String A_custom3 = "custom3"; 
    public static final String A_custom4 = "custom4"; 
    public static final String A_custom5 = "custom5"; 
    public static final String A_custom6 = "custom6";
    public static final String A_custom7 = "custom7"; 
    public static final String A_custom8 = "custom8"; 
    public static final String A_spousefurigana = "spousefurigana"; 
    /**
     * Labels 3, 2 and 1 come first, in that order. From index 4 up to 13, each index has an
     * originaldisplayname key followed by a label key. That makes 13 label keys but only 10
     * originaldisplayname keys, and indexes 1 to 3 have no originaldisplayname key here.
     */
    public static final String A_emaillabel3 = "emaillabel3"; 
    public static final String A_emaillabel2 = "emaillabel2"; 
    public static final String A_emaillabel1 = "emaillabel1"; 
    public static final String A_email4originaldisplayname = "email4originaldisplayname"; 
    public static final String A_emaillabel4 = "emaillabel4"; 
    public static final String A_email5originaldisplayname = "email5originaldisplayname"; 
    public static final String A_emaillabel5 = "emaillabel5"; 
    public static final String A_email6originaldisplayname = "email6originaldisplayname"; 
    public static final String A_emaillabel6 = "emaillabel6"; 
    public static final String A_email7originaldisplayname = "email7originaldisplayname"; 
    public static final String A_emaillabel7 = "emaillabel7"; 
    public static final String A_email8originaldisplayname = "email8originaldisplayname"; 
    public static final String A_emaillabel8 = "emaillabel8"; 
    public static final String A_email9originaldisplayname = "email9originaldisplayname"; 
    public static final String A_emaillabel9 = "emaillabel9"; 
    public static final String A_email10originaldisplayname = "email10originaldisplayname"; 
    public static final String A_emaillabel10 = "emaillabel10"; 
    public static final String A_email11originaldisplayname = "email11originaldisplayname"; 
    public static final String A_emaillabel11 = "emaillabel11"; 
    public static final String A_email12originaldisplayname = "email12originaldisplayname"; 
    public static final String A_emaillabel12 = "emaillabel12"; 
    public static final String A_email13originaldisplayname = "email13originaldisplayname"; 
    public static final String A_emaillabel13 = "emaillabel13"; 
    /**
     * Unnumbered keys, each value being the lowercase constant name without its prefix.
     */
    public static final String A_assistantname = "assistantname"; 
    public static final String A_children = "children"; 
    public static final String A_companies = "companies"; 
    public static final String A_contactsource = "contactsource"; 
    public static final String A_culture = "culture"; 
    public static final String A_completename = "completename"; 
    public static final String A_generation = "generation"; 
    public static final String A_spousename = "spousename"; 
    public static final String A_mileage = "mileage"; 
    public static final String A_officelocation = "officelocation";

    /**
     * Further unnumbered keys, following the same name-equals-value pattern.
     */
    public static final String A_haspicture = "haspicture"; 
    public static final String A_japanesecontact = "japanesecontact"; 
    public static final String A_hobby = "hobby"; 
    public static final String A_title = "title"; 

    /**
     * This is the only key with an uppercase letter, and the value keeps the capital I, so the
     * all-lowercase string postaladdressindex does not equal it.
     */
    public static final String A_postaladdressIndex = "postaladdressIndex";
}
