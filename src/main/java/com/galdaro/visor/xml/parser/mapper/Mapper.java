package com.galdaro.visor.xml.parser.mapper;

/**
 * Maps a parsed source (SAX attributes) to a model object (POJO).
 */
public interface Mapper<T, S> {

	T map(S source);
}
