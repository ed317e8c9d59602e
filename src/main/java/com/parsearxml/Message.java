/*
 * Holds an item's title and description text; both are fixed at construction and only read
 * afterwards.
 */
package com.parsearxml;

// One <item> of an RSS feed.
public class Message {
    private final String titulo;
    private final String descripcion;

    public Message(String titulo, String descripcion)
    {
        this.titulo = titulo;
        this.descripcion = descripcion;
    }

    public String getTitulo() { return titulo; }
    public String getDescripcion() { return descripcion; }
}
