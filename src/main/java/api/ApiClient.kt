package api

import android.os.Handler
import android.os.Looper
import com.bravolin.wappstatussaver.model.ConfigData
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/** The config server's API. */
interface ApiService {
    @GET("config.json")
    fun getConfig(): Call<ConfigData>
}

class ApiClient {
    companion object {
        /** The config server; a setting that runs and tests point at a server of their own. */
        @JvmStatic
        var baseUrl = "https://YOUR_CONFIG_SERVER/"

        /** Replies are handed to the main thread, where the callers touch their views. */
        @JvmStatic
        fun getApiService(): ApiService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(ApiService::class.java)
    }
}
