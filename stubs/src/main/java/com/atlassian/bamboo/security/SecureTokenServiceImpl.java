// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.security;

import com.atlassian.bamboo.v2.build.BuildKey;

import java.util.UUID;

public class SecureTokenServiceImpl implements SecureTokenService {
    @Override
    public String generate(BuildKey buildKey) {
        return UUID.randomUUID().toString();
    }
}
