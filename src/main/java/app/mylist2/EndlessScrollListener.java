/*
 * Detects when a RecyclerView has been scrolled near its end and calls the subclass's onLoadMore
 * once for each growth of the list. Each onScrolled call compares the current item count with the
 * last count seen. After each request the loading flag stays set until the count grows, and a
 * shrinking count resets the page number to zero.
 */
package app.mylist2;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    //追加読み込みを開始する残りアイテム数の閾値
    private int visibleThreshold = 5;
    //現在のページ数
    private int currentPage = 0;
    //前回のリスト要素の総数
    private int previousTotal = 0;
    //ロード中かどうか
    private boolean loading = true;
    // ページングオフセットサイズ
    private int pageOffset = 0;

    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /** StaggeredGridLayoutManager の各列の位置のうち最大値を返す */
    public int findMaxPosition(int[] into) {
        int value = 0;
        for( int cnt=0; cnt < into.length; cnt++ ){
            if(cnt == 0){
                value = into[cnt];
            }else if(into[cnt] > value){
                value = into[cnt];
            }
        }
        return value;
    }

    public abstract void onLoadMore(int next, int totalCount, RecyclerView recView);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        //リスト要素の総数取得
        int totalItemCount = layoutManager.getItemCount();
        //画面最後の表示アイテムを取得(カード型表示などで2列や多列表示の場合は「最大数」の座標を取得する)
        int lastVisibleItem = 0;
        if( layoutManager instanceof StaggeredGridLayoutManager ) {
            lastVisibleItem = findMaxPosition(((StaggeredGridLayoutManager)layoutManager).findLastVisibleItemPositions(null));
        }
        else if( layoutManager instanceof GridLayoutManager ) {
            lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        else if( layoutManager instanceof LinearLayoutManager ) {
            lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        //リストがクリアまたは件数の少ないデータで更新された場合は、ページと総数を初期状態に戻す
        if( totalItemCount < previousTotal ) {
            currentPage = 0;
            previousTotal = totalItemCount;
            // An emptied list keeps loading set, so no request fires until items arrive; a shorter
            // list that is not empty may request at once.
            loading = (totalItemCount == 0);
        }
        //ロード中の場合
        if (loading) {
            //リストデータを更新した場合はリストの総数が変更されるので、リストの総数を初期化する
            if( totalItemCount > previousTotal ) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        //ロードが完了した対象かどうか、loading=falseで判定
        if ( !loading && (lastVisibleItem + visibleThreshold) > totalItemCount) {
            onLoadMore(++currentPage, totalItemCount, recyclerView);
            loading = true;
        }
    }
}
