package com.velbevik.dao.relation;

public class ModelRelationWriter {
}
