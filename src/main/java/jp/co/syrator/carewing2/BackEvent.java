package jp.co.syrator.carewing2;

// 戻るボタンのイベント用interface
public interface BackEvent {
	
    /** 戻るボタンクリック時に呼び出される.
     *
     * @return クリックに応答したときはtrue、応答しない場合はfalse。
     */
	boolean onBackClick();	// 処理をしてなければfalseを返す。その場合はシステム側の戻るボタンの処理になる。
	
}
