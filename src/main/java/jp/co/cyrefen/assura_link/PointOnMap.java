package jp.co.cyrefen.assura_link;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import jp.co.cyrefen.assura_link.Utility.PointColor;
import jp.co.cyrefen.assura_link.Utility.PointKind;

/**
 *
 * ポイントに関する情報を保持し、マーカーとしてMap上に表示
 *
 */
public class PointOnMap {

	//ポイントのID
	int id;

	//ポイント名(カテゴリ)
	String category;

	//ポイントのマーカー
	Marker marker;

	//ポイントの座標
	LatLng loc;

	//ポイントの色
	PointColor color;

	//ポイントの種類
	PointKind kind;

	//ポイントの評価
	int review = 0;

	//色の条件で表示するかどうか
	boolean visibleOnColor = true;

	//評価の条件で表示するかどうか
	boolean visibleOnReview = true;

	//クローズボタンが押されているかどうか
	boolean closeButtonPushed = false;

	//ガソリンスタンドの価格
	int price1;
	int price2;

	/**
	 * クローズボタン押下状態を設定
	 * @param closeButtonPushed
	 */
	public void setCloseButtonPushed(boolean closeButtonPushed) {
		this.closeButtonPushed = closeButtonPushed;
	}

	/**
	 * 色を設定
	 * @param color
	 */
	public void setColor(PointColor color) {
		this.color = color;
	}

	/**
	 * インスタンスからマーカーを設定
	 * @param marker
	 */
	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	/**
	 * POI種別を設定
	 * @param kind
	 */
	public void setKind(PointKind kind) {
		this.kind = kind;
	}

	/**
	 * 座標を設定
	 * @param loc
	 */
	public void setLoc(LatLng loc) {
		this.loc = loc;
	}

	/**
	 * ポイントIDを設定
	 * @param id ID
	 */
	public void setId(int id) {

		this.id = id;

	}

	/**
	 * ポイントの可視状態を設定
	 * @param visibility
	 */
	public void markerVisibility(boolean visibility) {
		this.marker.setVisible(visibility);
	}

	/**
	 * パラメータに基づいて表示非表示を設定
	 */
	public void visibleOnParams(){

		//色・評価の両方の条件で表示対象なら表示
		if(visibleOnColor && visibleOnReview){

			markerVisibility(true);

		//いずれかの条件で非表示なら非表示
		}else{

			markerVisibility(false);

		}

	}

	/**
	 * 色を取得
	 * @return
	 */
	public PointColor getColor() {
		return color;
	}

	/**
	 * 座標を取得
	 * @return
	 */
	public LatLng getLoc() {
		return loc;
	}

	/**
	 * ポイントIDを取得
	 * @return id
	 */
	public int getId() {
		return id;
	}

	/**
	 * 現在の表示設定を返す
	 * @return
	 */
	public boolean getVisibility() {
		return marker.isVisible();
	}

	/**
	 * クローズボタン押下状態を返す
	 * @return
	 */
	public boolean getCloseButtonPushed() {
		return closeButtonPushed;
	}

	/**
	 * レビュー数を設定
	 * @param review レビュー数
	 */
	public void setReview(int review) {
		this.review = review;
	}

	/**
	 * レビュー数を返す
	 * @return レビュー数
	 */
	public int getReview() {
		return review;
	}

	/**
	 * 色の表示設定
	 * @param visibleOnColor
	 */
	public void setVisibleOnColor(boolean visibleOnColor) {
		this.visibleOnColor = visibleOnColor;
		visibleOnParams();
	}

	/**
	 * レビューの表示設定
	 * @param visibleOnReview
	 */
	public void setVisibleOnReview(boolean visibleOnReview) {
		this.visibleOnReview = visibleOnReview;
		visibleOnParams();
	}

	public void setPrice1(int price1){
		this.price1 = price1;
	}

	public void setPrice2(int price2){
		this.price2 = price2;
	}

	public int getPrice1(){
		return price1;
	}

	public int getPrice2(){
		return price2;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}
}
