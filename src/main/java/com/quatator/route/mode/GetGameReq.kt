/*
 * Request value holding an os string and an id that defaults to null.
 */
package com.quatator.route.mode

data class GetGameReq (val os:String,val id:Int?=null)
