package com.fensalin.compassview;

public final class R {
    private R() {}

    public static final class attr {
        public static final int backgroundColor=0x7f04005d;
        public static final int degrees=0x7f040198;
        public static final int lineColor=0x7f040329;
        public static final int markerColor=0x7f0403a8;
        public static final int rangeDegrees=0x7f0404a0;
        public static final int showMarker=0x7f0404f1;
        public static final int textColor=0x7f0405df;
        public static final int textSize=0x7f0405f1;
    }
    public static final class string {
        public static final int compass_east=0x7f130070;
        public static final int compass_north=0x7f130071;
        public static final int compass_northeast=0x7f130072;
        public static final int compass_northwest=0x7f130073;
        public static final int compass_south=0x7f130074;
        public static final int compass_southeast=0x7f130075;
        public static final int compass_southwest=0x7f130076;
        public static final int compass_west=0x7f130077;
        public static final int out_index_degrees=0x7f130d4f;
        public static final int out_index_range_degrees=0x7f130d50;

        public static final int library_name=0x7f1309f1;
    }
    public static final class styleable {
        public static final int CompassView_backgroundColor=0;
        public static final int CompassView_degrees=1;
        public static final int CompassView_lineColor=2;
        public static final int CompassView_markerColor=3;
        public static final int CompassView_rangeDegrees=4;
        public static final int CompassView_showMarker=5;
        public static final int CompassView_textColor=6;
        public static final int CompassView_textSize=7;
        public static final int[] CompassView={
                0x7f04005d, 0x7f040198, 0x7f040329, 0x7f0403a8,
                0x7f0404a0, 0x7f0404f1, 0x7f0405df, 0x7f0405f1
        };
    }
}
