// Stand-in API server (see StandInServer): one part of the API; each part registers its
// endpoints in register() and is listed in StandInServer.parts().
package server;

public interface Part {
    void register(Routes routes);
}
