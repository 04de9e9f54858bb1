// Stand-in for the Explorestack consent library's Consent (com.explorestack.consent.Consent), which the
// Appodeal SDK uses. Not served by the package registries here, so this is a plain stand-in: a value with
// no members, passed on to Appodeal.initialize.
package com.explorestack.consent;

public class Consent {
}
