package com.privobex.tv.adapters

/**
 * The app's list adapter. For now it holds only the type of the items its lists show: movies, TV
 * shows, episodes and genres.
 */
class AppAdapter {
    interface Item
}
