package com.garsavan.ads;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {
        }

        public static final int profile_picture___logo=0x7f080245;
    }
}
