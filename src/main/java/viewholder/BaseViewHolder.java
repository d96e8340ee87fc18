/*
 * Holds a row's root view and gives subclasses child-view lookup and color-resource resolution
 * against that view's context.
 */
package viewholder;

import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.IdRes;
import androidx.core.content.ContextCompat;

public abstract class BaseViewHolder {

    public View itemView;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;

        // Both calls happen inside this constructor, so a subclass's own field initializers and
        // constructor body have not run yet when bindViews and onBound execute.
        bindViews();
        onBound();
    }


    public abstract void bindViews();

    public void onBound() {
    }

    public final int getColor(@ColorRes int colorRes) {
        if (itemView != null) {
            return ContextCompat.getColor(itemView.getContext(), colorRes);
        } else {
            return 0;
        }
    }

    protected View findView(@IdRes int viewId) {
        return itemView.findViewById(viewId);
    }

}
