package com.velbevik.poi;

public class CategoryStat {
}
