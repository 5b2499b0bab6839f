/*
 * Holds one parsed change event, filled from JSON by fastjson in MessageHandler, which then sets
 * dateTime and replaces data and old with key-renamed copies. Lombok's Data generates the getters
 * and setters those steps call, along with equals, hashCode and toString.
 */
package com.zalsator.model.message;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CommonMessage {

    /**
     * 当前的操作类型，也就是UPDATE、INSERT、DELETE等等；
     */
    private String type;

    /**
     * 当前发生操作的数据库表；
     */
    private String table;
    /**
     * 当前发生操作的对应的数据库名称，也就是schema名称；
     */
    private String database;
    /**
     * 本次操作影响的数据行列表，对于insert操作来说，data代表插入的数据；而对于update操作来说，data代表更新之后的数据；而对于delete操作来说，data代表删除之前的数据；
     */
    private List<Map<String, String>> data;
    /**
     * 这个列表只在update事件中使用的，表示被修改的列对应的旧的数据；DELETE和INSERT的old都为null 和data一样
     */
    private List<Map<String, String>> old;

    /**
     * 表字段mysql对应的类型
     */
    private Map<String, String> mysqlType;

    /**
     * 当前表的主键
     */
    private List<String> pkNames;
    /**
     * 事件时间戳，毫秒值
     */
    private Long ts;

    /**
     * 由ts格式化得到的事件时间 yyyy-MM-dd HH:mm:ss
     */
    private String dateTime;
    /**
     * 是否是DDL语句，比如CREATE、ALTER、DROP等等；
     */
    private String isDdl;


    /**
     * 数据库中发生变更的时间
     */
    private Long es;

}
