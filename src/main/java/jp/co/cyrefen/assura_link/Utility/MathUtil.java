/*
 * Converts radians to degrees after adding a quarter turn and flipping the sign.
 */
package jp.co.cyrefen.assura_link.Utility;

public class MathUtil {
    
    public static float floatAtan(double rad){
        float result;
        //90°ずらして計算
        double sub = (rad + (Math.PI / 2.0));
        //符号を反転
        sub = -sub;
        //度数(°) = ラジアン × 180 / π
        result = (float) (sub * 180 / Math.PI);
        // Example: rad 0 returns -90, and rad -π/2 returns 0.
        return result;
    }
}
