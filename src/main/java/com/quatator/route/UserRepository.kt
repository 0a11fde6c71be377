package com.quatator.route

import com.quatator.route.mode.AccReq
import com.quatator.route.mode.BindClientReq
import com.quatator.route.mode.BindEditReq
import com.quatator.route.mode.BindRouteReq
import com.quatator.route.mode.CoinPayReq
import com.quatator.route.mode.DeviceNumData
import com.quatator.route.mode.RouteMac

class UserRepository {
    suspend fun getAppStartConfig() = request { getAppStartConfig() }
    /**
     * The argument 3 is fixed here, and callers cannot pass another value.
     */
    suspend fun activityGet() = request { activityGet(3) }
    suspend fun acc(
        url: String,
        data: AccReq
    ) = request { acc(url, data) }

    /**
     * These go to BindRouteReq by position, so they must stay in the constructor's order.
     */
    suspend fun bindRoute(
        mac: String,
        sn: String,
        web_password: String
    ) = request { bindRoute(BindRouteReq(mac, sn, web_password)) }

    suspend fun changeProduct(num: Int) = request { changeProduct(DeviceNumData(num)) }
    suspend fun getBindState(mac: String) = request { getBindState(RouteMac(mac)) }
    /**
     * The MAC is sent in a plain map under the literal key "route_mac", not in a request class, so
     * this string alone sets the field name.
     */
    suspend fun getBusinessClientList(mac: String) =
        request { getBusinessClientList(mapOf("route_mac" to mac)) }

    suspend fun coinPay(data: CoinPayReq) = request { coinPay(data) }

    suspend fun bindClient(data: BindClientReq) = request { bindClient(data) }

    suspend fun bindClientEdit(data: BindEditReq) = request { bindClientEdit(data) }
}
