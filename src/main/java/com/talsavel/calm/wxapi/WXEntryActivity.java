package com.talsavel.calm.wxapi;

public class WXEntryActivity {
}
