package com.velbevik.poi;

public class ReviewSyncer {
}
