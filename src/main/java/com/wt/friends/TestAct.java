/*
 * An activity built on ProAct whose lifecycle hooks return no layout and register nothing,
 * alongside a static helper that masks a card number and a private routine that reads name and
 * phone number from every contact phone row.
 */
package com.wt.friends;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;

import com.wt.friends.pro.ProAct;

import java.util.LinkedList;

public class TestAct extends ProAct {

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        for (int i=9;i>0;i--){
            Boolean.valueOf(i==0);
        }

    }

    public class mTextWather implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    protected void initListener() {
        new LinkedList<>();
    }

    /**
     * Keeps the first four characters, replaces those at indexes 4 to 13 with four asterisks and
     * keeps the rest; "110101199001011234" becomes "1101****1234". A shorter input clamps the end
     * to its length, under four characters throws, and null throws.
     */
    public static String hideCardId(String cardId) {
        StringBuilder builder = new StringBuilder(cardId);
        builder.replace(4, 14, "****");
        return builder.toString();
    }

    private void readContacts() {
        Cursor cursor = null;
        // Any exception while querying or stepping through rows is printed, not rethrown, and the
        // finally block closes the cursor however the loop ends.
        try {
            // 查询联系人数据
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                // 获取联系人姓名
                @SuppressLint("Range") String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // 获取联系人手机号
                @SuppressLint("Range") String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
