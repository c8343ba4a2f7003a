package com.velteno.layoutmanagergroup.viewpager;

public interface O000000o {

    void O000000o();

    void O000000o(int position, boolean normal);

    void O000000o(boolean nextPage, int distanceToCenter);
}
