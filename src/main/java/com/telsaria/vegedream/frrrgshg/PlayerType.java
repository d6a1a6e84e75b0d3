package com.telsaria.vegedream.frrrgshg;

/**
 * How a podcast's episodes play: streamed, or downloaded first.
 */
enum PlayerType {
    STREAM, DOWNLOAD
}
