/*
 * Shows and hides a dropdown list of saved accounts below an anchor view. Each toggle call reloads
 * the list from AccountStore, builds the popup only the first time the list is non-empty, and then
 * shows or dismisses it. An optional checkbox tracks the popup's state: it is checked when the
 * popup is built and unchecked by the dismiss listener. Both row clicks and the adapter's callback
 * pass the chosen account's name, password and login time to the caller's AccountPopupListener.
 */
package com.fenterex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

public final class AccountPopupHelper {
   private Context context;
   private String itemLayout;
   /**
    * Stays null until a toggle finds accounts; after that the same window is reused and only shown
    * or dismissed.
    */
   PopupWindow popupWindow;
   private AccountListAdapter adapter;
   /**
    * Replaced on every toggle; row positions in the item-click listener index into this list.
    */
   List<AccountInfo> accounts;
   private AccountActionCallback accountCallback;

   public AccountPopupHelper(Context context, String itemLayout) {
      this.context = context;
      this.itemLayout = itemLayout;
   }

   /**
    * Needs a non-empty account list, which toggle checks, and a Context that is an Activity,
    * because the adapter setup casts it.
    */
   private void buildPopup(View anchor, final CheckBox checkBox, final int maxHeight, final AccountPopupListener listener) {
      if (checkBox != null) {
         checkBox.setChecked(true);
      }

      ListView listView = (ListView) View.inflate(this.context, ResourceUtil.getIdentifier(this.context, "layout", "ls_listview_acc_more"), null);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The popup closes before the listener runs, so the dismiss listener unchecks the
            // checkbox first.
            if (AccountPopupHelper.this.popupWindow != null) {
               AccountPopupHelper.this.popupWindow.dismiss();
            }

            AccountPopupHelper.this.accounts.get(position).getAccount();
            AccountPopupHelper.this.accounts.get(position).getPassword();
            listener.onAccountSelected(AccountPopupHelper.this.accounts.get(position).getAccount(), AccountPopupHelper.this.accounts.get(position).getPassword(), AccountPopupHelper.this.accounts.get(position).getLoginTime());
         }
      });
      // Short lists wrap their content, longer ones get a fixed height
      int height;
      // Example: 2 saved accounts give a wrap-content height, while 3 or more use the height
      // DensityUtil derives from maxHeight.
      if (this.accounts.size() < 3) {
         height = ViewGroup.LayoutParams.WRAP_CONTENT;
      } else {
         height = DensityUtil.getPopupHeight(this.context, maxHeight);
      }

      this.popupWindow = new PopupWindow(listView, anchor.getWidth(), height, true);
      // A background is set together with outside-touchable so that a touch outside the popup
      // closes it.
      this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      this.popupWindow.setFocusable(true);
      this.popupWindow.setOutsideTouchable(true);
      // Runs on every dismissal, whether from a row, onClose, a toggle or an outside touch.
      this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
         @Override
         public final void onDismiss() {
            if (checkBox != null) {
               checkBox.setChecked(false);
            }

         }
      });
      // Given to the adapter. onClose notifies the listener and then closes the popup. The Bundle
      // variant reads the keys uname, upwd and loginTime, with 0 as the default time. The string
      // variant forwards its values and calls update(), which leaves the popup open.
      this.accountCallback = new AccountActionCallback(){

         @Override
         public void onClose() {
            listener.onCloseRequested();
            AccountPopupHelper.this.popupWindow.dismiss();
         }

         @Override
         public void onAccountSelected(Bundle data) {
            data.getString("uname");
            data.getString("upwd");
            listener.onAccountSelected(data.getString("uname"), data.getString("upwd"), data.getLong("loginTime", 0L));
         }

         @Override
         public void onAccountSelected(String username, String password, long loginTime) {
            listener.onAccountSelected(username, password, loginTime);
            AccountPopupHelper.this.popupWindow.update();
         }
      };
      this.adapter = new AccountListAdapter(this.context, this.popupWindow, ((Activity)this.context).getLayoutInflater(), this.accounts, this.itemLayout, this.accountCallback);
      listView.setAdapter(this.adapter);
      this.adapter.notifyDataSetChanged();
   }

   public final void toggle(View anchor, final CheckBox checkBox, final int maxHeight, final AccountPopupListener listener) {
      this.accounts = AccountStore.getAccounts();

      // A null or empty list does nothing, so the popup is not built.
      if (this.accounts != null && this.accounts.size() != 0) {
         if (this.popupWindow == null) {
            this.buildPopup(anchor, checkBox, maxHeight, listener);
         }

         if (!this.popupWindow.isShowing()) {
            if (checkBox != null) {
               checkBox.invalidate();
            }
            // Both branches place the popup directly below the anchor with no offset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               int[] location = new int[2];
               anchor.getLocationInWindow(location);
               this.popupWindow.showAsDropDown(anchor, 0, 0);
            } else {
               this.popupWindow.showAsDropDown(anchor);
            }
         } else {
            this.popupWindow.dismiss();
         }

      }
   }


   /**
    * Receives the chosen account, or a close request raised from inside the list.
    */
   public interface AccountPopupListener {
      void onAccountSelected(String username, String password, long loginTime);
      void onCloseRequested();
   }
}
