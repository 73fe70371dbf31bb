package com.velbevik.poi;

public class ColumnQuery {
}
