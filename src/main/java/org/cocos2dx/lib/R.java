package org.cocos2dx.lib;

/**
 * Wrapper class for the string resources
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int next = 2131624010;
        public static int search = 2131624011;
        public static int done = 2131624005;
        public static int go = 2131624009;
        public static int send = 2131624013;
    }
}
