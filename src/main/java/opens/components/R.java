package opens.components;

public final class R {
    public static final class drawable {
        public static final int icon_req=0x7f02000b;
    }
}
