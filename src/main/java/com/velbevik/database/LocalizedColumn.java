package com.velbevik.database;

public class LocalizedColumn {
}
