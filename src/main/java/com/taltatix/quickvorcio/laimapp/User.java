/*
 * Holds one chat user's display name, key and phone; toString returns the name, so list adapters
 * show it.
 */
package com.taltatix.quickvorcio.laimapp;

public class User{
    String nombre;
    String uid;
    String celular;

    public User(String nombre, String uid, String celular){
        this.nombre = nombre;
        this.uid = uid;
        this.celular = celular;
    }

    @Override
    public String toString(){
        return this.nombre;
    }

}
