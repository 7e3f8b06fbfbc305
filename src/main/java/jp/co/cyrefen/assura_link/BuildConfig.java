package jp.co.cyrefen.assura_link;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
