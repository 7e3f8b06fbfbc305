package jp.co.cyrefen.assura_link.Utility;

public enum PointKind {
    none,//ゼロ対応
    orbis,//オービス
    loop,//ループコイル
    hsys,//Hシステム
    lhsys,//LHシステム
    nhsys,//NHシステム
    shingo,//信号無視監視機
    tori,//とりカメ
    rest,//休憩施設
    toire,//施設
    nsys,//Nシステム
    gass,//ガソリンスタンド
    ev;//EVステーション
    
    //順番から名前を取得
    public String orderToName(int order){
        return PointKind.values()[order].toString();
    }
}
