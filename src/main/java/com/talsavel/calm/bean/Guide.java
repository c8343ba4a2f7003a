package com.talsavel.calm.bean;

/**
 * Describe:单个音频对应的课程
 * <p>
 */
public class Guide {

    /**
     * id : uRJuQT5w2-
     * created_at : 2017-11-14T01:47:15Z
     * is_trailer : false
     * free : false
     * type : audio
     * title : The River Wild
     * short_title : The River Wild
     * file_size : 585139330
     * fingerprint : 2a16a37f670f93c5f2b22f61d6d00666
     * duration : 2000.14727
     * narrator_id : 3_DQDYmn9R
     * program_variant_id : 8gCeQYlAIs
     * variant_id : VtLSjoBcyG
     * position : 0
     * updated_at : 2019-04-02T17:58:26.623235138Z
     * file : https://assets.calm.com/13dd445fcfea573f26d4d22b4cf3c8ce.wav
     */

    public String id;
    public String created_at;
    public boolean is_trailer;
    public boolean free;
    public String type;
    public String title;
    public String short_title;
    /**
     * Byte counts can pass the int range, hence long; the sample is about 585 MB.
     */
    public long file_size;
    public String fingerprint;
    /**
     * Fractional value held as a float, so only about seven significant digits survive.
     */
    public float duration;
    public String narrator_id;
    public String program_variant_id;
    public String variant_id;
    public int position;
    public String updated_at;
    public String file;

}
