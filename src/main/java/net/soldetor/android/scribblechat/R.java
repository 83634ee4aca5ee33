package net.soldetor.android.scribblechat;

/** Main resources.*/
public final class R {

    /** Private constructor to prevent instantiation. */
    private R() {}

    /** Drawable resources. */
    public static final class drawable {
        /** Private constructor to prevent instantiation. */
        private drawable() {}

        /** Expired image. */
        public static final int expired = 0x7f010000;

        /** Application icon. */
        public static final int icon = 0x7f010001;

        /** Small icon. */
        public static final int small_icon = 0x7f010002;
    }

    /** View IDs. */
    public static final class id {
        /** Private constructor to prevent instantiation. */
        private id() {}

        /** Clear button. */
        public static final int clearbutton = 0x7f020000;

        /** Count. */
        public static final int count = 0x7f020001;

        /** Discard button. */
        public static final int discardbutton = 0x7f020002;

        /** Email. */
        public static final int email = 0x7f020003;

        /** Name entry. */
        public static final int name_entry = 0x7f020004;

        /** Number entry. */
        public static final int number_entry = 0x7f020005;

        /** Save button. */
        public static final int savebutton = 0x7f020006;

        /** Scribble view. */
        public static final int scribble = 0x7f020007;

        /** Send button. */
        public static final int sendbutton = 0x7f020008;

    }

    /* layout resources*/
    public static final class layout {
        private layout() {}

        public static final int list_item = 0x7f030000;

        public static final int main = 0x7f030001;
    }

    public static final class string {
        /* no instantiation*/
        private string() {}

        /* application name*/
        public static final int app_name = 0x7f040000;
    }
}
