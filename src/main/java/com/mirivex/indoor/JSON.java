package com.mirivex.indoor;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * One shared mapper serves every JSON read and write in the library.
 */
public class JSON {
    /**
     * ObjectMapper is thread safe
     */
    public static ObjectMapper mapper = new ObjectMapper();
}
