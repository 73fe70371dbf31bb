package com.velbevik.dao.model;

/**
 * Row type of the airport guide pages' loader (AirportGuideListFragment), whose loader is not
 * created: the pages load their own rows.
 */
public class AirportRecord {
}
