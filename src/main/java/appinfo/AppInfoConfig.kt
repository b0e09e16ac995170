package appinfo

/** Which value about the app to give: 16 target SDK, 17 min SDK, 18 form factor, else the installer. */
class AppInfoConfig(val type: Int)
