package com.talsavel.calm.bean;

import java.util.List;

/**
 * Describe:课程
 * <p>
 */
public class Program {
    /**
     * id : pwuhtPTI87
     * variant_id : k96_n-TgjP
     * title : The River Wild
     * description : Tonight, drift off to the calming sounds of soothing jazz and historic riverboats as you journey across the famed Mississippi River.
     * author : Phoebe Smith
     * free : false
     * meditation_type : sleep
     * position : 128
     * is_new : false
     * background_image : https://assets.calm.com/6f611e8eae5c874c783dc657703b81ea.jpeg
     * titled_background_image : https://assets.calm.com/5754b85a9b18012ad7114e5cb211f8bd.jpeg
     * is_coming_soon : false
     * freeness : vip
     * narrator : https://assets.calm.com/5754b85a9b18012ad7114e5cb211f8bd.jpeg
     * narrator_image : https://assets.calm.com/470ef6e0e6cb1c7a0ca52cc1c81cb127.png
     * image : https://assets.calm.com/7b4bcb4fd3dbf6f1fa19da5cfc3a75ff.png
     * guides : [{"id":"uRJuQT5w2-","created_at":"2017-11-14T01:47:15Z","is_trailer":false,"free":false,"type":"audio","title":"The River Wild","short_title":"The River Wild","file_size":585139330,"fingerprint":"2a16a37f670f93c5f2b22f61d6d00666","duration":2000.14727,"narrator_id":"3_DQDYmn9R","program_variant_id":"8gCeQYlAIs","variant_id":"VtLSjoBcyG","position":0,"updated_at":"2019-04-02T17:58:26.623235138Z","file":"https://assets.calm.com/13dd445fcfea573f26d4d22b4cf3c8ce.wav"}]
     */

    public String id;
    public String variant_id;
    public String title;
    public String description;
    public String author;
    public boolean free;
    public String meditation_type;
    public int position;
    public boolean is_new;
    public String background_image;
    public String titled_background_image;
    public boolean is_coming_soon;
    /**
     * Text label, vip in the sample, kept alongside the boolean free.
     */
    public String freeness;
    /**
     * In the sample this holds an image URL identical to titled_background_image, while
     * narrator_image is separate.
     */
    public String narrator;
    public String narrator_image;
    public String image;
    /**
     * Neither Program nor Guide implements Serializable, so this list cannot be stored inside a
     * Serializable object; the sample has exactly one guide.
     */
    public List<Guide> guides;

}
