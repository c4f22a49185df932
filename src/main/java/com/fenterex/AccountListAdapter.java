/*
 * Backs the saved-accounts drop-down, where each row shows an account and its formatted last-login
 * time. Tapping a row dismisses the popup and hands the account's name, password and login time to
 * the callback as a Bundle. Tapping the delete icon removes the account from AccountStore and from
 * the list, then reports a new selection and, if needed, closes the list. The adapter keeps the
 * caller's list object, so removals made here show in the caller's list too.
 */
package com.fenterex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the saved-accounts drop-down: account, last login time and a delete icon.
 */
public final class AccountListAdapter extends BaseAdapter {
    private final Context context;
    private final PopupWindow popupWindow;
    private final LayoutInflater inflater;
    private final List<AccountInfo> accounts;
    /**
     * A layout name, looked up through ResourceUtil.getResId with type "layout" each time a row is
     * inflated.
     */
    private final String itemLayout;
    private final AccountActionCallback callback;

    public AccountListAdapter(Context context, PopupWindow popupWindow, LayoutInflater inflater,
                              List<AccountInfo> accounts, String itemLayout, AccountActionCallback callback) {
        this.context = context;
        this.popupWindow = popupWindow;
        this.inflater = inflater;
        this.accounts = accounts;
        this.itemLayout = itemLayout;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list view does not ask getView or getItem for any
        // position.
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public AccountInfo getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and their three children looked up once; a recycled row reuses the
        // ViewHolder kept in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(ResourceUtil.getResId(context, "layout", itemLayout), parent, false);
            holder = new ViewHolder();
            holder.accountText = convertView.findViewById(ResourceUtil.getResId(context, "id", "ls_tv_account"));
            holder.loginTimeText = convertView.findViewById(ResourceUtil.getResId(context, "id", "ls_tv_login_time"));
            holder.deleteView = convertView.findViewById(ResourceUtil.getResId(context, "id", "ls_iv_delete"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AccountInfo info = accounts.get(position);
        holder.accountText.setText(info.getAccount());
        holder.loginTimeText.setText(DeviceInfoUtil.formatLoginTime(context, info.getLoginTime()));
        // Listeners are set on every bind, not only on inflate, because a recycled row must act on
        // the account now at this position, captured in the final info.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                Bundle data = new Bundle();
                data.putString("uname", info.getAccount());
                data.putString("upwd", info.getPassword());
                data.putLong("loginTime", info.getLoginTime());
                callback.onAccountSelected(data);
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAccount(info);
            }
        });
        return convertView;
    }

    /**
     * The last remaining account is handed back as the new selection. Fewer than two left closes
     * the list, as AccountLoginView shows it only for two or more.
     */
    private void removeAccount(AccountInfo info) {
        // AccountInfo has no equals override, so accounts.remove drops this exact instance, while
        // AccountStore drops every stored entry with the same account name.
        AccountStore.removeAccount(info.getAccount());
        accounts.remove(info);
        notifyDataSetChanged();
        if (!accounts.isEmpty()) {
            // Example: with A, B, C and B deleted, C is reported as selected and the list stays
            // open; with A, B and A deleted, B is selected and onClose follows; deleting the only
            // account reports no selection, only onClose.
            AccountInfo last = accounts.get(accounts.size() - 1);
            callback.onAccountSelected(last.getAccount(), last.getPassword(), last.getLoginTime());
        }
        if (accounts.size() < 2) {
            callback.onClose();
        }
    }

    static final class ViewHolder {
        TextView accountText;
        TextView loginTimeText;
        ImageView deleteView;
    }
}
