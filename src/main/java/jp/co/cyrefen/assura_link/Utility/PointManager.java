/*
 * Helpers that turn point choices and icon names into ids and colors, and build the bitmap for a
 * gas-price marker. getCategoryId and machineTypeToId map a list selection or a device-type name
 * to the codes the rest of the app uses. iconStringToColor decides which PointColor filter group a
 * marker falls into. gasMarkerCreate is the only method that needs the activity. It picks an asset
 * by screen class, as MapManager.markerSet does, and paints the price onto it.
 */
package jp.co.cyrefen.assura_link.Utility;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.InputStream;

public class PointManager {

    Activity activity;
    FileUtil fileUtil;
    
    public PointManager(Activity activity){
        this.activity = activity;
        this.fileUtil = new FileUtil(activity);
    }

    /**
     * Folds a selection index into a category number: 0 gives 0, 1 to 6 give 1, and 7 to 12 give 2
     * to 7. Example: 9 gives 4. Any other value, negatives included, gives 0.
     */
    public int getCategoryId(int selectedNum) {
        int categoryId = 0;
        switch (selectedNum) {
        case 0:categoryId = 0;
        break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:categoryId = 1;//"固定系";
        break;
        case 7:categoryId = 2;//"休憩施設系";
        break;
        case 8:categoryId = 3;//"景色系";
        break;
        case 9:categoryId = 4;//"照明系";
        break;
        case 10:categoryId = 5;//"音楽系";
        break;
        case 11:categoryId = 6;//"ご当地系";
        break;
        case 12:categoryId = 7;//"その他";
        break;
        default:categoryId = 0;//"通常";
        break;

        }
        return categoryId;
    }
    
    /**
     * Maps six device-type names to the strings "1|1" through "1|6". Any other name gives an empty
     * string, and a null type throws.
     */
    public static String machineTypeToId(String type){
        String id = "";
        
        if(type.equals("オービス")){
            id = "1|1";
        }
        else if(type.equals("ループコイル")){
            id = "1|2";
        }
        else if(type.equals("Hシステム")){
            id = "1|3";
        }
        else if(type.equals("LHシステム")){
            id = "1|4";
        }
        else if(type.equals("NHシステム")){
            id = "1|5";
        }
        else if(type.equals("信号無視監視機")){
            id = "1|6";
        }
        
        return id;
    }
    
    /**
     * Unknown names fall back to red. The checks run in order, so the last matching line decides.
     * Example: "keshiki.png" gives blue. A null name throws.
     */
    public static PointColor iconStringToColor(String name){
        PointColor color = PointColor.red;
        if(name.equals("orbis.png")){color = PointColor.red;}
        if(name.equals("loop.png")){color = PointColor.red;}
        if(name.equals("hsys.png")){color = PointColor.red;}
        if(name.equals("lhsys.png")){color = PointColor.red;}
        if(name.equals("nhsys.png")){color = PointColor.red;}
        if(name.equals("shingo.png")){color = PointColor.red;}
        
        if(name.equals("rest.png")){color = PointColor.blue;}
        if(name.equals("keshiki.png")){color = PointColor.blue;}
        if(name.equals("toire.png")){color = PointColor.blue;}
        
        if(name.equals("nsys.png")){color = PointColor.yellow;}
        if(name.equals("nhsys.png")){color = PointColor.red;}
        if(name.equals("tori.png")){color = PointColor.yellow;}
        
        if(name.equals("gass.png")){color = PointColor.blue;}
        if(name.equals("ev.png")){color = PointColor.blue;}
        return color;
    }
    
    //ガソリンのマーカー作成
    public Bitmap gasMarkerCreate(int price){
        Bitmap image = null;
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoded bitmap has to be mutable because a Canvas is created on it below.
        options.inMutable = true;
        
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int dpi = metrics.densityDpi;
            Configuration conf = activity.getResources().getConfiguration();
            //大きい画面だったら
            if((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
                is = 
                        activity.getResources().getAssets().open("48_point_gass_price.png");
            }else if(dpi >= 480){
                //xxhdpi
                is = 
                        activity.getResources().getAssets().open("96_point_gass_price.png");
                
            }else{
                //通常
                is = 
                        activity.getResources().getAssets().open("point_gass_price.png");
            }
            
            image = BitmapFactory.decodeStream(is,null,options);
            // The stream is closed right after decoding. If open itself throws, the catch returns
            // before there is anything to close.
            is.close();
            Canvas canvas = new Canvas(image);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            String priceText = String.valueOf(price);
            if(priceText.equals("")){
                priceText = "0";
            }
            
            float size;
            int stroke;
            float posX;
            float posY;
            
            // Text size and anchor scale with the asset: 9 px at (29.25, 42) for the 48 asset, 18
            // px at (58.5, 84) for the 96 asset, and 12 px at (39, 56) otherwise. That is a 0.75 :
            // 1.5 : 1 ratio against the default.
            if((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
                size = 9;
                stroke = 8;
                posX = 29.25f;
                posY = 42;
            }else if(dpi >= 480){
                size = 18;
                stroke = 15;
                posX = 58.5f;
                posY = 84;
            }else{
                size = 12;
                stroke = 10;
                posX = 39;
                posY = 56;
            }
            
            //テキストを右揃えに
            paint.setTextAlign(Paint.Align.RIGHT);
            //テキストのサイズをセット
            paint.setTextSize(size);
            //ストロークをセット
            paint.setStrokeWidth(stroke);
            // With RIGHT alignment, posX is where the text ends. Example: price 165 is drawn as
            // "165" ending at x 39 on a default screen.
            canvas.drawText(priceText, posX, posY, paint);
        } catch (Exception e) {
            Log.e("debug", e.toString());
            return null;
        }
        
        return image;
    }
}
