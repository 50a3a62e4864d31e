package com.dorvedex.keepitsafe.callback;

public interface IHomeScreenCardCallback {
    public void onCardClickListener(int viewId);

    public void onUpdatePassSafe(int viewId);

    public void onAddImageClickListener(int passSafeID);
}
