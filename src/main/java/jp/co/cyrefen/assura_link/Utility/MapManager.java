/*
 * Turns a JSON point list into Google Maps markers and tracks each placed marker as a PointOnMap
 * in the shared points list. That list drives marker clicks, the color and review visibility
 * filters, and the choice of a navigation target. pointSet registers the click listener and then
 * runs PointSetTask. The task reads the camera in onPreExecute, parses the JSON in doInBackground,
 * and adds markers in onPostExecute. navigation picks the nearest visible, not-closed point in the
 * upper half of the map view within 5 km and hands it to NavigationManager. For that reason,
 * naviInitialize must run before navigation or tapMode. follow keeps the camera on the user and
 * ignores calls while its own animation is still running.
 */
package jp.co.cyrefen.assura_link.Utility;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyrefen.assura_link.DetailActivity;
import jp.co.cyrefen.assura_link.NavigationManager;
import jp.co.cyrefen.assura_link.PointOnMap;
import jp.co.cyrefen.assura_link.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapManager {
    //通常ポイントのマーカー情報
    private class AssuraMarker{
        public LatLng location;
        public String icon;
        public String id;
        public int review;
        public String category;
        
        public AssuraMarker(LatLng location,String icon,String id,int review,String category){
            this.location = location;
            this.icon = icon;
            this.id = id;
            this.review = review;
            this.category = category;
        }
    }
    
    /**
     * Holder for a point whose price_1 is not the text "null". The prices stay as raw strings
     * until gasPriceMarkerSet parses them to int.
     */
    private class AssuraPriceMarker{
        public LatLng location;
        public String id;
        public String price1;
        public String price2;
        public int review;
        public String category;
        
        public AssuraPriceMarker(LatLng location,String id,String price1,String price2,int review,String category){
            this.location = location;
            this.id = id;
            this.price1 = price1;
            this.price2 = price2;
            this.review = review;
            this.category = category;
        }
    }
    
    //ポイント設置
    public class PointSetTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Camera target, read in onPreExecute because GoogleMap must be accessed on the UI thread.
         */
        LatLng mapCenter;
        JSONObject pointListJson;
        /**
         * When true, any incoming point whose id is already in points replaces the old entry
         * rather than adding a duplicate beside it.
         */
        boolean isDiff;
        ArrayList<AssuraMarker> markerList;
        ArrayList<AssuraPriceMarker> priceMarkerList;
        /**
         * Old PointOnMap entries found during a diff. They are hidden and dropped in onPostExecute
         * before the new markers are added.
         */
        ArrayList<PointOnMap> removeList;
        
        PointSetTask(JSONObject pointListJson,boolean isDiff) {
            this.pointListJson = pointListJson;
            this.isDiff = isDiff;
            markerList = new ArrayList<AssuraMarker>();
            priceMarkerList = new ArrayList<AssuraPriceMarker>();
            removeList = new ArrayList<PointOnMap>();
        }
        
        /**
         * Runs on the UI thread before doInBackground, so the map can be queried here but not in
         * the background step.
         */
        @Override
        protected void onPreExecute() { 
            //中心点
            mapCenter = map.getCameraPosition().target;
        }
        
        @Override
        protected Integer doInBackground(Integer... params) {
            
            try {
                // A missing "data" key, or any bad field later in the loop, throws into the catch
                // below. Parsing then stops, but entries parsed so far stay in the lists and
                // onPostExecute still places them.
                JSONArray data = pointListJson.getJSONArray("data");
                //データ数分ループ
                for (int i = 0; i < data.length();i++) {
                    //ポイント情報取得
                    JSONObject point = data.getJSONObject(i);
                    //ID取得
                    String id = point.getString("id");
                    //差分の時の処理
                    if(isDiff){
                        //現在表示されているポイントからID一致取得
                        PointOnMap pointOnMap = getPointFromId(Integer.valueOf(id));
                        // For a diff, the existing point is queued for removal. The object that
                        // jsonUtil.pickJsonObject returns for this id also has its "id" key
                        // removed, which alters the caller's pointListJson.
                        if(pointOnMap != null){
                            //nullじゃなければ消すリストに加える
                            removeList.add(pointOnMap);
                            //もう一度取得
                            JSONArray data_pre = pointListJson.getJSONArray("data");
                            //ID一致のポイントを取得
                            JSONObject obj = jsonUtil.pickJsonObject(data_pre, "id", id);
                            //ID一致のポイントからidを消去
                            obj.remove("id");
                        }
                    }
                    
                    //緯度経度
                    Double latitude = point.getDouble("latitude");
                    // getDouble throws for a missing or non-numeric coordinate, which ends parsing
                    // through the catch.
                    Double longitude = point.getDouble("longitude");
                    
                    //ステータスです
                    String status = point.getString("status");
                    // status パラメーターが delete ではないか？
                    boolean isValid = (status != null);
                    // Only entries whose status is not exactly "delete" become markers. A missing
                    // status key makes getString throw before this point.
                    boolean isDeleted = status.equals("delete");
                    
                    //ステータスが削除じゃないやつだけ処理します
                    if(isValid && !isDeleted){
                        //アイコン
                        String icon = point.getString("icon");
                        //価格取得
                        String price_1 = point.getString("price_1");
                        // Prices are read as text. With org.json, a JSON null comes back as the
                        // string "null", and the branch below tests for that on price_1 to choose
                        // a plain marker over a price marker.
                        String price_2 = point.getString("price_2");
                        //ポイント情報取得
                        String category = point.getString("category");
                        // Net rating, for example good_count 5 and bad_count 2 gives 3.
                        // markersVisibilityOnReview later compares this value against a border.
                        int review = point.getInt("good_count") - point.getInt("bad_count");
                        
                        //iconが存在しているときだけ処理します。
                        if ((icon != null) && (!icon.equals(""))) {
                            //価格がないなら
                            if(price_1.equals("null")){
                                //通常ポイント
                                LatLng location;
                                //緯度
                                latitude = point.getDouble("latitude");
                                //経度
                                longitude = point.getDouble("longitude");
                                //緯度経度をセット
                                location = new LatLng(latitude,longitude);
                                //マーカーリストに追加
                                markerList.add(new AssuraMarker(location, icon, id, review,category));
                            }else{
                                //ガソリンスタンド
                                LatLng location;
                                //緯度
                                latitude = point.getDouble("latitude");
                                //経度
                                longitude = point.getDouble("longitude");
                                //緯度経度をセット
                                location = new LatLng(latitude,longitude);
                                //価格付きマーカーリストに追加
                                priceMarkerList.add(new AssuraPriceMarker(location, id,price_1,price_2, review,category));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //エラー
                Log.d("debug", e.toString());
            }
            //デバッグ出力
            Log.d("bench", "end : " + System.currentTimeMillis()); 
            
            // The result is not read by onPostExecute. The lists filled above carry the real
            // output.
            return 0;
        }
        
        /**
         * Runs on the UI thread in three passes: removals, then plain markers, then price markers.
         * Removing first means a replaced id is gone from points before its new entry is added, so
         * getPointFromId finds the new one.
         */
        @Override
        protected void onPostExecute(Integer result) {
            //差分等更新
            for(int i = 0; i < removeList.size(); i++){
                // The old marker is hidden and its entry dropped from points, so it no longer
                // takes part in clicks, filters or navigation.
                PointOnMap point = removeList.get(i);
                point.markerVisibility(false);
                points.remove(point);
            }
           
            //ポイント設置マーカー
            for(int i = 0; i < markerList.size();i++){
                // markerSet picks the icon asset and records the new PointOnMap.
                AssuraMarker current = markerList.get(i);
                
                //ポイント設置
                markerSet(current.location, current.icon, current.id, current.review,current.category);
            }
            //ガソリンのマーカー生成
            for(int i = 0; i < priceMarkerList.size();i++){
                // gasPriceMarkerSet draws the price into the icon bitmap itself.
                AssuraPriceMarker current = priceMarkerList.get(i);
                //ガソリン用マーカー設置(＋＋マーカーの生成)
                gasPriceMarkerSet(current.location, current.id, current.price1, current.price2, current.review,current.category);
            }
         }
    }
    

    //カメラモーションを待つためのbool
    boolean nowAnimating = false;
    
    //ナビゲーションに関するデータ
    int navigatingPointId = 0;
    double distanceToNavigatingPoint = 0;
    
    //起動
    Activity activity;
    //マップ
    GoogleMap map;
    //aquery
   AzQuery aq;
   //ユーティリティー
   JsonUtil jsonUtil;
    //地図上のポイント
    List<PointOnMap> points;
    //ProjectionからScreenに帰るもの
    Projection projection;
    /**
     * Stays null until naviInitialize runs. navigation, tapMode and closedPointRemove all
     * dereference it.
     */
    NavigationManager navigationManager;
    
    // アイコンに対して BitmapDescriptor のキャッシュを用意する
    private static final HashMap<String, BitmapDescriptor> descriptorMap = new HashMap<String, BitmapDescriptor>();

    /**
     * The map passed in here can later be replaced by mapInitialize.
     */
    public MapManager(GoogleMap map,Activity activity) {
        super();
        this.map = map;
        this.activity = activity;
        this.aq = new AzQuery(activity);
        this.jsonUtil = new JsonUtil(activity);
        this.points = new ArrayList<PointOnMap>();
    }
    
    public void naviInitialize(){
        this.navigationManager = new NavigationManager(this.activity);
    }
    
    /**
     * Looks up the MapFragment by view id and takes its map. When getMap yields null,
     * MapsInitializer is skipped. An initializer failure is only logged.
     */
    public void mapInitialize(int mapId){
        this.map = ((MapFragment) activity.getFragmentManager().findFragmentById(mapId)).getMap();
        if(map != null){
            try {
                MapsInitializer.initialize(activity);
            } catch (Exception e) {
                Log.d("debug","Initialize failed");
            }
        }
    }
    
    /**
     * Flat-earth approximation in kilometres, using 6378.137 as the Earth radius; null on either
     * side gives 0. Example: two points 0.01° apart in latitude give 6378.137 × 0.01 × π/180 ≈
     * 1.113 km.
     */
    public static double distance(LatLng l1, LatLng l2) {
        double result = 0;
     
        if (l1 != null && l2 != null) {
            final double a = 6378.137;
            final double pi = Math.PI;
     
            double diffLat = (l1.latitude - l2.latitude) * pi / 180;
            double diffLng = (l1.longitude - l2.longitude) * pi / 180;
            
            double distNS = a * diffLat;
            // The east-west span shrinks by the cosine of l1's latitude only, so swapping the
            // arguments can change the result slightly far from the equator.
            double distWE = a * Math.cos(pi * l1.latitude / 180) * diffLng;
     
            result = Math.sqrt(Math.pow(distNS, 2) + Math.pow(distWE, 2));
        }
     
        return result;
    }
    
    //地図上のマーカーをクリックしたときの処理
    //(詳細画面の表示)
    public void markerClick(){
        // Replaces any earlier marker click listener on the map. Calling pointSet again therefore
        // just re-registers the same behavior.
        try {
            
            this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    //詳細画面へ移す
                    Intent intent = new Intent(activity, DetailActivity.class);
                    // The snippet carries the point id written by markerSetFromBitmapDescriptor.
                    // It is parsed back to int to find the tracked PointOnMap.
                    String id = marker.getSnippet();
                    intent.putExtra("pointId", id);
                    PointOnMap p = getPointFromId(Integer.parseInt(id));
                    
                    if(p != null){
                        String category = p.getCategory();
                        intent.putExtra("category", category);
                        
                        // Only points whose category equals this literal carry their two prices to
                        // DetailActivity.
                        if(category.equals("ガソリンスタンド")){
                            intent.putExtra("price1", p.getPrice1());
                            intent.putExtra("price2", p.getPrice2());
                        }
                    }
                    
                    System.gc();
                    activity.startActivity(intent);
                    // Returning false lets the map also run its default marker-click behavior
                    // after the detail screen is started.
                    return false;
                }
            });
        } catch (Exception e) {
            Log.e("deubug", e.toString());
        }
    }
    
    
    //カメラ操作
    public void animateCamera(Double latitude,Double longitude,float zoom){
        //緯度経度をセット
        LatLng curr = new LatLng(latitude,longitude);
        //ポジションのビルダー
        CameraPosition.Builder builder = new CameraPosition.Builder(map.getCameraPosition());
        //ビルダーにセット
        builder.target(curr);
        //ビルダーにセット
        builder.zoom(zoom);
        //インスタンスを作成
        CameraPosition position = builder.build();
        //アップデート用クラスに代入
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
        //モーションさせる
        map.animateCamera(update);
    }
    
    /**
     * Same steps as animateCamera but jumps without animation. The builder starts from the current
     * position, so bearing and tilt are kept.
     */
    public void moveCamera(Double latitude,Double longitude,float zoom){
        //緯度経度をセット
        LatLng curr = new LatLng(latitude,longitude);
        //ポジションのビルダー
        CameraPosition.Builder builder = new CameraPosition.Builder(map.getCameraPosition());
        //ビルダーにセット
        builder.target(curr);
        //ビルダーにセット
        builder.zoom(zoom);
        //インスタンスを作成
        CameraPosition position = builder.build();
        //アップデート用クラスに代入
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
        //移動させる
        map.moveCamera(update);
    }
    
    /**
     * Scroll and rotate gestures are switched off and are not switched back on here. Zoom is kept,
     * and the bearing adds the screen rotation to the heading. Example: ROTATION_90 with direction
     * 45 gives bearing 135.
     */
    public void follow(Location location,float direction){
        if(!nowAnimating){
            UiSettings settings = map.getUiSettings();
            settings.setScrollGesturesEnabled(false);
            settings.setRotateGesturesEnabled(false);
            //ポジションのビルダー
            CameraPosition.Builder builder = new CameraPosition.Builder(map.getCameraPosition());
            float zoomLevel = map.getCameraPosition().zoom;
            //ビルダーにセット
            builder.zoom(zoomLevel).target(new LatLng(location.getLatitude(),location.getLongitude())).bearing(getDisplayRotation() + direction);
            //インスタンスを作成
            CameraPosition position = builder.build();
            //アップデート用クラスに代入
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
            //モーションさせる
            nowAnimating = true;
            // The flag is cleared on both finish and cancel. Otherwise an interrupted animation
            // would block every later follow call.
            map.animateCamera(update,new GoogleMap.CancelableCallback(){
                @Override
                public void onFinish() {
                    nowAnimating = false;
                }
                
                @Override
                public void onCancel() {
                    nowAnimating = false;
                }
                
            });
        }
    }
    
    /**
     * Maps the display's Surface rotation constant to degrees. Any other value leaves 0.
     */
    public float getDisplayRotation()
    {
        float rotation = 0;
        WindowManager wm = (WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE);
        int displayRotation = wm.getDefaultDisplay().getRotation();
        switch (displayRotation)
        {
        case Surface.ROTATION_0  : rotation = 0;   break;
        case Surface.ROTATION_90 : rotation = 90;  break;
        case Surface.ROTATION_180: rotation = 180; break;
        case Surface.ROTATION_270: rotation = 270; break;
        }
        return rotation;
    }
    
    
    //ポイント設置
    public void pointSet(JSONObject pointListJson,boolean isDiff){
        //マーカークリックで 
        markerClick();
        //非同期ポイント設置
        PointSetTask task = new PointSetTask(pointListJson,isDiff);
        // AsyncTask.execute must be called on the UI thread, because onPreExecute runs on the
        // calling thread and reads the map.
        task.execute();
    }
    
    /**
     * price1 must parse as an int, or the catch skips this point entirely. Its marker color comes
     * from the "gass.png" rule in PointManager.iconStringToColor.
     */
    public void gasPriceMarkerSet(LatLng location,String pointId,String price1,String price2,int review,String category){
        try {
            int price = Integer.valueOf(price1);
            PointManager pointManager = new PointManager(activity);
            Bitmap bitmap = pointManager.gasMarkerCreate(price);
            //ロケーション
            LatLng l = 
                    new LatLng(location.latitude,location.longitude);
            PointOnMap pointOnMap = new PointOnMap();
            pointOnMap.setMarker(markerSetFromBitmapDescriptor(
                    l,//ロケーション
                    BitmapDescriptorFactory.fromBitmap(bitmap),//アイコンのbitmap
                    pointId));
            pointOnMap.setColor(PointManager.iconStringToColor("gass.png"));
            pointOnMap.setLoc(location);
            pointOnMap.setId(Integer.valueOf(pointId));
            pointOnMap.setReview(review);
            pointOnMap.setPrice1(Integer.parseInt(price1));
            // If price2 is not an integer, the marker already added to the map above is not
            // recorded in points.
            pointOnMap.setPrice2(Integer.parseInt(price2));
            pointOnMap.setCategory(category);
            points.add(pointOnMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static cache keyed by asset file name and shared by every MapManager. The first request for
     * a name loads it from assets, and later requests reuse the same descriptor.
     */
    public static BitmapDescriptor getCachedDescriptor(String icon) {
        BitmapDescriptor desc = descriptorMap.get(icon);
        if (desc == null) {
            desc = BitmapDescriptorFactory.fromAsset(icon);
            descriptorMap.put(icon, desc);
        }
        return desc;
    }
    
    /**
     * Picks the asset prefix by screen class: "48_point_" for extra-large layouts, "96_point_" for
     * 480 dpi or more, otherwise "point_". For example, "orbis.png" on a 480 dpi phone becomes
     * "96_point_orbis.png". The color still comes from the icon name as received.
     */
    public void markerSet(LatLng location,String icon,String pointId,int review,String category){
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int dpi = metrics.densityDpi;
            Configuration conf = activity.getResources().getConfiguration();
            
            BitmapDescriptor bmd = null;
            //大きい画面だったら
            if((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
                // "keshiki.png" is drawn with the toire asset, while iconStringToColor below still
                // gets "keshiki.png".
                if(icon.equals("keshiki.png")){
                    bmd = getCachedDescriptor("48_point_toire.png");
                }else{
                    bmd = getCachedDescriptor("48_point_" + icon);
                }
            }else if(dpi >= 480){
                //xxhdpi
                if(icon.equals("keshiki.png")){
                    bmd = getCachedDescriptor("96_point_toire.png");
                }else{
                    bmd = getCachedDescriptor("96_point_" + icon);
                }
            }else{
                //通常
                if(icon.equals("keshiki.png")){
                    bmd = getCachedDescriptor("point_toire.png");
                }else{
                    bmd = getCachedDescriptor("point_" + icon);
                }
            }
            
            //ロケーション
            LatLng l = 
                    new LatLng(location.latitude,location.longitude);
            PointOnMap pointOnMap = new PointOnMap();
            pointOnMap.setMarker(markerSetFromBitmapDescriptor(
                    l,//ロケーション
                    bmd,//アイコンのbitmap
                    pointId));
            pointOnMap.setColor(PointManager.iconStringToColor(icon));
            pointOnMap.setLoc(location);
            // A non-numeric pointId throws here. The marker is then already on the map but not in
            // points.
            pointOnMap.setId(Integer.valueOf(pointId));
            pointOnMap.setReview(review);
            pointOnMap.setCategory(category);
            points.add(pointOnMap);
        } catch (Exception e) {
            Log.e("debug", e.toString());
        }
    }
    
    /**
     * Centers the icon on the coordinate and stores the point id in the snippet, which markerClick
     * reads back.
     */
    private Marker markerSetFromBitmapDescriptor(LatLng location,BitmapDescriptor bmd,String pointId){
        MarkerOptions op = new MarkerOptions();
        op.position(location);
        op.anchor(0.5f,0.5f);
        op.icon(bmd );
        op.snippet(pointId);
        
        return map.addMarker(op);
    }
    
    /**
     * Does not remove anything. It flags the point whose close was reported so
     * getNavigationPointId skips it; id 0 means no point.
     */
    private void closedPointRemove(){
        if(navigationManager.getIsClosed()){
            int id = navigationManager.getPointId();
            
            if(id != 0){
                for(int i = 0;i < points.size();i++)
                {
                    if(points.get(i).getId() == id){
                        points.get(i).setCloseButtonPushed(true);
                    }
                }
            }
        }
    }
    
    //ナビゲーション用
    public boolean navigation(LatLng myLocation,JSONObject pointList){
        // Returns true only on the call where a different target is chosen and startNavi runs.
        boolean isStartingTime = false;
        
        //閉じられたポイントを除外
        closedPointRemove();
        
        //ナビゲーション前に範囲内を取得する変数
        int tempId = getNavigationPointId(myLocation);
        JSONArray list = null;
        try {
            list = pointList.getJSONArray("data");
        } catch (JSONException e) {
            Log.e("debug", e.toString());
        }
        
        //違うポイントになっていたら
        if(navigatingPointId != tempId && tempId != 0){
            //ナビゲーションの代入
            navigatingPointId = tempId;
            
            try {
                //IDが一致したものを取得
                JSONObject pointJson = jsonUtil.pickJsonObject(list, "id", String.valueOf(navigatingPointId));
                
                LatLng pointLoc = 
                    new LatLng(pointJson.getDouble("latitude"),pointJson.getDouble("longitude"));
            
                // The straight-line distance in km from the user to the new target is passed to
                // startNavi.
                double dist = distance(myLocation, pointLoc);
                //ナビゲーションポイントのテキストを差し替え
                navigationManager.startNavi(pointJson,dist,this.map);
                isStartingTime = true;
            } catch (JSONException e) {
                Log.e("debug", e.toString());
            }
        }
        
        
        // While any target is in range, the line is redrawn on every call, even when the target
        // has not changed.
        if(tempId != 0){
            //ラインを引く
            navigationManager.line(this.map);
        }
        
        return isStartingTime;
    }
    
    public void tapMode(){
        navigationManager.close();
    }
    
    //ナビゲーション範囲にあるもの
    public int getNavigationPointId(LatLng myLoc){
        //projectionを取得
        this.projection = this.map.getProjection();
        int naviPointId = 0;
        // A large starting value, so the first candidate always wins. If no point qualifies, 0 is
        // returned.
        float tempShortestDist = 1000000000.0f;
        //距離比較
        for(int i = 0;i < points.size();i++){
            PointOnMap pointOnMap = points.get(i);
            
            //可視と消されてるかをチェック
            boolean isVisible = pointOnMap.getVisibility();
            boolean cbp = pointOnMap.getCloseButtonPushed();
            if(isVisible && !cbp){
                Double latitude = pointOnMap.getLoc().latitude;
                Double longitude = pointOnMap.getLoc().longitude;
                //地点を取得
                LatLng loc = new LatLng(latitude,longitude);
                //とりあえず5km圏外は無視
                if(distance(myLoc,loc) > 5.0){continue;}
                //Projectionで画面座標を取得
                Point p = projection.toScreenLocation(loc);
                // Among points within 5 km, only those above the map's vertical middle are
                // candidates. They are ranked by pixel distance from the view center, not by
                // ground distance.
                if(inNavigationArea(p)){
                    //距離計算
                    float d = distanceToMyLoc(p);
                    
                    // Strict less-than means that on a tie the earlier point in points is kept.
                    if(d < tempShortestDist){
                        tempShortestDist = d;
                        naviPointId = points.get(i).getId();
                    }
                    
                }
            }
        }
        return naviPointId;
    }
    
    //自分から距離計測
    private float distanceToMyLoc(Point p){
        // Pixel distance from the center of the map view. Example: in a 1080×1920 view, a point at
        // (540, 460) is 500 px away.
        float width = getWidth();
        float height = getHeight();
        Configuration config = activity.getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
            return (float) Math.sqrt(Math.pow(p.x - 0.5f * width,2) + Math.pow(p.y - 0.5f * height, 2)); 
        }else{
            return (float) Math.sqrt(Math.pow(p.x - 0.5f * width,2) + Math.pow(p.y - 0.5f * height, 2)); 
        }
    }
    //ナビゲーション範囲内
    private boolean inNavigationArea(Point p){
        // True when the point lies above the vertical middle of the map view. Example: with height
        // 1920, any y below 960 qualifies.
        float width = getWidth();
        float height = getHeight();
        Configuration config = activity.getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
            if(p.y < (0.5f * height)){
                return true;
            }else{
                return false;
            }
        }else{
            if(p.y < (0.5f * height)){
                return true;
            }else{
                return false;
            }
        }
    }
    
    //地図の大きさを取得して
    private float getWidth(){
        // The size is read from the R.id.map view through AzQuery, in pixels, so it is 0 before
        // layout.
        return aq.id(R.id.map).getView().getWidth();
    }
    
    private float getHeight(){
        return aq.id(R.id.map).getView().getHeight();
    }
    
    /**
     * Only sets the per-color flag on matching points. markersVisibilityRenew applies the stored
     * flags to the markers.
     */
    public void markersVisibilityOnColor(PointColor color,boolean visibility){
        //マーカーの可視操作
        for(int i = 0; i < points.size();i++){
            if(points.get(i).getColor() == color){
                points.get(i).setVisibleOnColor(visibility);
            }
        }
        
    }
    
    /**
     * A point is flagged hidden when its review is at or below border. Example: with border 0,
     * reviews 0 and −2 are hidden and 1 is shown.
     */
    public void markersVisibilityOnReview(int border){
        for(int i = 0; i < points.size();i++){
            if(points.get(i).getReview() <= border){
                points.get(i).setVisibleOnReview(false);
            }else{
                points.get(i).setVisibleOnReview(true);
            }
        }
    }
    
    /**
     * Lets each point recompute its marker visibility from the flags set by the two methods above.
     */
    public void markersVisibilityRenew(){
        for(int i = 0; i < points.size();i++){
            points.get(i).visibleOnParams();
        }
    }
    
    /**
     * Linear scan that returns the first point with this id, or null if none matches.
     */
    private PointOnMap getPointFromId(int id){
        for(int i = 0; i < points.size();i++){
            if(points.get(i).getId() == id){
                return points.get(i);
            }
        }
        
        return null;
    }
    
    public void zoomButtonNotEnable(){
        this.map.getUiSettings().setZoomControlsEnabled(false);
    }
    
    /**
     * Drops the map, activity and helper references and empties points. Every method that uses
     * them fails if called afterward.
     */
    public void destroy(){
        this.map = null;
        this.activity = null;
        this.aq = null;
        this.projection = null;
        this.navigationManager = null;
        this.points.clear();
    }
}
