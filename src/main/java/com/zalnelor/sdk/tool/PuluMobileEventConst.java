/*
 * Gathers string constants of the kind that fit the String keys of the properties map
 * ITrackTool.track takes. Every constant is a public static final String whose value is spelled
 * exactly like its field name, lowercase with underscores. Because they are compile-time
 * constants, Java inlines their values into calling classes, so a changed value reaches callers
 * only after those callers are recompiled. The class holds no state and no methods.
 */
package com.zalnelor.sdk.tool;

/**
 * Has only static fields and the implicit public constructor, so an instance carries nothing and
 * all access goes through the class name.
 */
public class PuluMobileEventConst {

    /**
     * Field name and value are identical for every key; for example os holds "os". A literal seen
     * in recorded data can therefore be searched for directly to find its constant.
     */
    public static final String os = "os";
    public static final String connect_type = "connect_type";
    public static final String benefit_type = "benefit_type";
    public static final String screen_resolution = "screen_resolution";
    public static final String name = "name";
    /**
     * dev_type and device_type further down are two distinct keys with different strings. Passing
     * one where the other is expected stores the value under a different name.
     */
    public static final String dev_type = "dev_type";
    /**
     * instrument_user and instrument differ only by the suffix, as do opern_level and
     * opern_level_user below; each is a separate key.
     */
    public static final String instrument_user = "instrument_user";
    public static final String instrument = "instrument";
    public static final String unique_id = "unique_id";
    /**
     * pid and pname use the same short forms as IInitResult.getPid and getPName, while bid and
     * bname near the end match getBid and getBName.
     */
    public static final String pid = "pid";
    public static final String pname = "pname";
    public static final String userid = "userid";
    public static final String client_time = "client_time";
    public static final String dur = "dur";
    public static final String reason = "reason";
    public static final String song_tagid = "song_tagid";
    public static final String song_tagid_name = "song_tagid_name";
    public static final String sn = "sn";
    public static final String activity_id = "activity_id";
    public static final String element_id = "element_id";
    public static final String element_type = "element_type";
    public static final String ext_info = "ext_info";
    public static final String page = "page";
    public static final String page_sn = "page_sn";
    public static final String device_brand = "device_brand";
    public static final String device_model = "device_model";
    public static final String effect = "effect";
    public static final String mixsongid = "mixsongid";
    public static final String opern_id = "opern_id";
    public static final String price = "price";
    public static final String sourceid = "sourceid";
    public static final String tab_id = "tab_id";
    public static final String upload_userid = "upload_userid";
    public static final String is_preview = "is_preview";
    public static final String order_id = "order_id";
    public static final String payment_method = "payment_method";
    public static final String sku_id = "sku_id";
    public static final String vip_type = "vip_type";
    public static final String is_publish = "is_publish";
    public static final String content_id = "content_id";
    public static final String fo = "fo";
    public static final String cache_status = "cache_status";
    public static final String is_background = "is_background";
    public static final String mid = "mid";
    public static final String play_status = "play_status";
    public static final String source = "source";
    public static final String opern_level = "opern_level";
    public static final String opern_type = "opern_type";
    public static final String text = "text";
    public static final String content_name = "content_name";
    public static final String pattern_status = "pattern_status";
    public static final String sequence_id = "sequence_id";
    public static final String sort_num = "sort_num";
    public static final String popup_id = "popup_id";
    public static final String channel = "channel";
    public static final String singer_name = "singer_name";
    public static final String sku_type = "sku_type";
    public static final String media_type = "media_type";
    public static final String kpid = "kpid";
    public static final String subtv = "subtv";
    /**
     * Keys are case-sensitive strings, so is_auto_login and the other snake_case keys should be
     * passed through these constants rather than retyped with different casing.
     */
    public static final String is_auto_login = "is_auto_login";
    public static final String network_type = "network_type";
    public static final String cor_kw = "cor_kw";
    public static final String special_id = "special_id";
    public static final String search_id = "search_id";
    public static final String url = "url";
    public static final String collect_target = "collect_target";
    public static final String appid = "appid";
    public static final String kw = "kw";
    public static final String refer = "refer";
    public static final String sid = "sid";
    public static final String ffrom = "ffrom";
    public static final String fs = "fs";
    public static final String tv = "tv";
    public static final String media_dur = "media_dur";
    public static final String payment_traceid = "payment_traceid";
    public static final String mvid = "mvid";
    public static final String ext_goods = "ext_goods";
    public static final String is_gray = "is_gray";
    public static final String q36 = "q36";
    public static final String refer_element_id = "refer_element_id";
    /**
     * opern_level_user and instrument_user share their naming with
     * IComTrackParamProvider.getOpernLevelUser and getInstrumentUser, which also return String.
     */
    public static final String opern_level_user = "opern_level_user";
    public static final String content_list = "content_list";
    public static final String creator_id = "creator_id";
    /**
     * The ex-numbered keys appear out of numeric order. Order has no effect, since each is an
     * independent constant whose value is its own name.
     */
    public static final String ex8 = "ex8";
    public static final String ex9 = "ex9";
    public static final String ex10 = "ex10";
    public static final String ex4 = "ex4";
    public static final String ex6 = "ex6";
    public static final String ex7 = "ex7";
    public static final String ex5 = "ex5";
    public static final String content_type = "content_type";
    public static final String singer_id = "singer_id";
    public static final String bid = "bid";
    public static final String device_type = "device_type";
    public static final String is_semantic_search = "is_semantic_search";
    /**
     * sdk_ver is only a key name; the class holds no version value itself.
     */
    public static final String sdk_ver = "sdk_ver";
    public static final String chord_chart = "chord_chart";
    public static final String filter_tags = "filter_tags";
    public static final String album_id = "album_id";
    public static final String report_from = "report_from";
    public static final String quality = "quality";
    public static final String sub_opern_id = "sub_opern_id";
    public static final String event_id = "event_id";
    public static final String bname = "bname";
    public static final String ext_user = "ext_user";
    public static final String opern_source = "opern_source";
    public static final String type = "type";
    /**
     * window_state, like connect_type and device_type, shares its name with a getter on
     * IComTrackParamProvider, and each of those getters returns String.
     */
    public static final String window_state = "window_state";
}
