// A stand-in for the Baidu search SDK's SearchResult, for running here: a search's outcome.
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND,
        AMBIGUOUS_ROURE_ADDR
    }

    public ERRORNO error = ERRORNO.RESULT_NOT_FOUND;
}
