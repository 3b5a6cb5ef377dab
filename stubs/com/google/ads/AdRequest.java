// Stand-in for the AdMob SDK's AdRequest: shows no ads and reaches no server.
package com.google.ads;

public class AdRequest {
}
