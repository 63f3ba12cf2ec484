/*
 * Keeps saved login accounts, newest first, persisted as JSON under one key in the user MMKV
 * store. The lazily created singleton loads the list once, when it is first built. add and remove
 * change the in-memory list and then write the whole list back. gc discards the instance, so the
 * next get reloads from storage.
 */
package com.jalvivia.linaction.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountManager {


    private static AccountManager mAccountManager;
    private Bean mBean;

    public static synchronized AccountManager get(){
        if(mAccountManager == null){
            mAccountManager = new AccountManager();
        }
        return mAccountManager;
    }

    /**
     * A missing or unparsable stored value leaves an empty list, so the other methods never see a
     * null list.
     */
    private AccountManager(){
        String values = MMKVUtils.getUserModel().decodeString("key_account_data");
        if(!TextUtils.isEmpty(values)){
            try{
                mBean = GsonUtils.getGson().fromJson(values,Bean.class);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(mBean == null){
            mBean = new Bean();
        }
        if(mBean.mAccountList == null){
            mBean.mAccountList = new ArrayList<>();
        }
    }

    public synchronized void add(AccountData data){
        for (AccountData v : mBean.mAccountList) {
            // An entry with the same account and code is removed first, so a repeat login moves it
            // to the front. The break ends the loop right after the removal.
            if (v.account.equals(data.account) && v.code == data.code){
                mBean.mAccountList.remove(v);
                break;
            }
        }
        // keep at most 5 accounts, dropping the oldest
        if(mBean.mAccountList.size() >= 5){
            mBean.mAccountList.remove(mBean.mAccountList.size() - 1);
        }
        // Example: with five stored accounts and a new one, index 4 is dropped and the new entry
        // becomes index 0, so the size stays five.
        mBean.mAccountList.add(0,data);
        save();
    }

    public AccountData getAccount(String account, int code){
        for(AccountData d : mBean.mAccountList){
            if(d.account.equals(account) && d.code == code){
                return d;
            }
        }
        return null;
    }

    /**
     * Ignores the code and returns the first match in list order, which is the most recently
     * added.
     */
    public AccountData getAccount(String account){
        for(AccountData d : mBean.mAccountList){
            if(d.account.equals(account)){
                return d;
            }
        }
        return null;
    }

    public List<AccountData> getAccountList(){
        // Returns the live list; changes made through it reach storage only on a later add or
        // remove.
        return mBean.mAccountList;
    }

    public void remove(AccountData data){
        // AccountData does not override equals, so only the same instance matches. Storage is
        // rewritten even when nothing was removed.
        if(mBean.mAccountList.contains(data)){
            mBean.mAccountList.remove(data);
        }
        save();
    }

    public int getSize(){
        return mBean.mAccountList.size();
    }

    private void save(){
        MMKVUtils.getUserModel().putString("key_account_data", GsonUtils.toJson(mBean));

    }


    /**
     * Afterwards an old instance has a null mBean, so callers must fetch a fresh one with get().
     */
    public void gc(){
        mAccountManager.mBean.mAccountList = null;
        mAccountManager.mBean = null;
        mAccountManager = null;
    }


    public static class AccountData{
        public int code;
        public String region;
        public String country;
        public String account;
        public String password;

        public AccountData(int code, String region, String country, String account, String password) {
            this.code = code;
            this.region = region;
            this.country = country;
            this.account = account;
            this.password = password;
        }
    }
    private class Bean{
        private List<AccountData> mAccountList = new ArrayList<>();
    }
}
