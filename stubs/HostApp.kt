// Stand-in for the host app, doing its part of a closeness collection and no more:
// usage: HostApp <data file> <friend UID>...
package stubs

import java.io.File
import kotlinx.coroutines.runBlocking
import unnamed.AccountSession
import unnamed.HostConfig
import unnamed.PetClosenessCollector
import unnamed.SessionGate
import unnamed.SocialPetApi

fun main(args: Array<String>) {
    val server = PetServer(File(args[0]))
    server.start()
    try {
        SocialPetApi.baseUrl = server.url
        AccountSession.uid = server.owner
        val friends = ArrayList(args.drop(1))
        val result = runBlocking {
            PetClosenessCollector(HostConfig()).collectFriendCloseness(server.owner, friends, SessionGate())
        }
        println(result)
    } finally {
        server.stop()
    }
}
