package com.velbevik.database;

public class QueryColumns {
}
