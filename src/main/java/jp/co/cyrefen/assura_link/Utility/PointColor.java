package jp.co.cyrefen.assura_link.Utility;

public enum PointColor {
    red,//設備系ポイント
    blue,//施設系ポイント
    yellow;//オシャレ系ポイント

}
