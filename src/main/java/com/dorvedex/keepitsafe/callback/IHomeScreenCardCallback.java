/*
 * Callback for actions on a home screen card, each identified by the card's list position.
 */
package com.dorvedex.keepitsafe.callback;

public interface IHomeScreenCardCallback {
    public void onCardClickListener(int position);

    public void onUpdatePassSafe(int position);

    public void onAddImageClickListener(int position);
}
