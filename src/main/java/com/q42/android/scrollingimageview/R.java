package com.q42.android.scrollingimageview;

public final class R {

    public static final class attr {
        public static int contiguous = 2130968951;
        public static int initialState = 2130969269;
        public static int randomness = 2130969663;
        public static int sceneLength = 2130969685;
        public static int source = 2130969759;
        public static int speed = 2130969761;

        private attr() {
        }
    }

    public static final class id {
        public static int started = 2131362464;
        public static int stopped = 2131362469;

        private id() {
        }
    }

    public static final class styleable {
        public static int ScrollingImageView_contiguous = 0;
        public static int ScrollingImageView_initialState = 1;
        public static int ScrollingImageView_randomness = 2;
        public static int ScrollingImageView_sceneLength = 3;
        public static int ScrollingImageView_source = 4;
        public static int ScrollingImageView_speed = 5;
        public static int[] ScrollingImageView = {2130968951, 2130969269, 2130969663, 2130969685, 2130969759, 2130969761};

        private styleable() {
        }
    }

    private R() {
    }
}
