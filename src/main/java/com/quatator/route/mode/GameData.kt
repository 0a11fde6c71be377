/*
 * Holds a game entry's settings as strings, integer flags and counts, plus an optional list of
 * nested Server records. Each Server carries a single address and a list of addresses.
 */
package com.quatator.route.mode

/**
 * Only game_name and pinyin are var, so only they can change after construction. Data class
 * equality and hashCode include them, so changing either alters the hash of an instance already
 * used as a set element or map key.
 */
data class GameData(val  appid:String,
                    val  cn2_down_stream:Int,
                    val  domain_confuse:Int,
                    val  down_stream:Int,
                    val game_cover:String,
                    val game_cover_url:String,
                    val game_icon:String,
                    val game_id:Int,
                    var  game_name:String,
                    val game_package:String,
                    val game_status:Int,
                    val game_url:String,
                    val home_type:Int,
                    val is_appointment:Boolean,
                    val  is_speed:Int,
                    val  is_speed_gp:Int,
                    val  node_priority:Int,
                    val  servers: List<Server>?,
                    val support_double_channel:Int,
                    val  udp_size:Int,
                    val up_stream:Int,
                    var  pinyin:String) {
    /**
     * Nested, not inner, so a Server holds no reference to its GameData. servers may be null, but
     * speed_ips may not.
     */
    data class Server(val  en_name:String,
                      val id:Int,
                      val is_vip:Int,
                      val  remark:String,
                      val speed_ip:String,
                      val  speed_ips: List<String>,
                      val  zh_name:String)
}
