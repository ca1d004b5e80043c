// No map renderer ships with the app: the page hands back to the native road map.
location.replace("rafiq-map65:fallback");
